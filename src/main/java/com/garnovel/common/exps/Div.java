package com.garnovel.common.exps;

/**
 * One division of an experiment: requests whose bucket (1..1000) lies in [min, max], both
 * inclusive, get divId and its value.
 */
public class Div
{
    private int divId;
    private String value;
    private int min;
    private int max;

    public Div()
    {
    }

    // 运行前调用此方法，以便可以执行内部方法
    public void prepare()
    {
        if (value != null) {
            value = value.trim();
        }
    }

    public int getDivId()
    {
        return divId;
    }

    public void setDivId(int divId)
    {
        this.divId = divId;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public int getMin()
    {
        return min;
    }

    public void setMin(int min)
    {
        this.min = min;
    }

    public int getMax()
    {
        return max;
    }

    public void setMax(int max)
    {
        this.max = max;
    }
}
