/*
 * Builds order numbers by joining env, pid, appId, the current time in the given pattern and the
 * next IdGenerator id, with no separators between the parts. The main method prints two sample
 * runs, one with a default generator and one with an explicitly configured generator.
 */
package com.garnovel.common.snowflake;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderNoGenerator {

	private IdGenerator idGenerator;
	
	public OrderNoGenerator() {
		idGenerator = new IdGenerator();
	}
	
    public OrderNoGenerator(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }	
    
    public String getOrderNo(String env, String pid, String appId, String dateFormat) {
		// A missing pattern falls back to yyMMddHH, an eight-digit stamp that changes once an
		// hour.
		if (dateFormat == null || dateFormat.isEmpty()) {
			dateFormat = "yyMMddHH";
		}
    	// A new SimpleDateFormat is created on each call because SimpleDateFormat is not
    	// thread-safe.
    	String dateStr = new SimpleDateFormat(dateFormat).format(new Date());
    	// Within one hour and the same prefix, only the nextId part keeps order numbers apart.
    	return env + pid + appId + dateStr + idGenerator.nextId();    	
    }
    
	public static void main(String[] args) {
		final OrderNoGenerator orderNoGenerator = new OrderNoGenerator();
		for (int i = 0; i < 1000; i++) {
			System.out.println(System.currentTimeMillis() + " " + orderNoGenerator.getOrderNo("3", "1", "5", null));
		}

		System.out.println("-------------------------------------------------");
	    
		final IdGenerator idGenerator = new IdGenerator(1L, 2L, false, 10L, null, 3L, 2L, 7L);
		final OrderNoGenerator orderNoGenerator2 = new OrderNoGenerator(idGenerator);
		for (int i = 0; i < 1000; i++) {
			System.out.println(System.currentTimeMillis() + " " + orderNoGenerator2.getOrderNo("3", "1", "5", null));
		}
	}
}
