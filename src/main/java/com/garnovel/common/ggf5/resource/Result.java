/*
 * Outcome of a resource call: a success flag and an optional message. ResourceWrapper counts a
 * call as a success only when this flag is true, and a null Result counts as a failure.
 */
package com.garnovel.common.ggf5.resource;

/**
 * 结果
 */
public class Result {
    /**
     * Defaults to false, so both constructors and both fail factories produce failures.
     */
    private boolean ggf5Success = false;
    private String msg;

    public Result() {
    }

    public Result(String msg) {
        this.msg = msg;
    }

    public static Result fail() {
        return new Result();
    }

    public static Result fail(String msg) {
        return new Result(msg);
    }

    /**
     * The only factory that sets the flag to true; its message stays null.
     */
    public static Result success() {
        Result result = new Result();
        result.ggf5Success = true;
        return result;
    }

    public boolean isGgf5Success() {
        return ggf5Success;
    }

    public void setGgf5Success(boolean ggf5Success) {
        this.ggf5Success = ggf5Success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "Result{" +
                "ggf5Success=" + ggf5Success +
                ", msg='" + msg + '\'' +
                '}';
    }
}
