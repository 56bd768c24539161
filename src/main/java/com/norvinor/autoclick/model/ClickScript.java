package com.norvinor.autoclick.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named script made of ordered actions, plus a loop interval in milliseconds and a loop count.
 */
public class ClickScript {
    private long id;
    /**
     * 脚本名称
     */
    private String name;
    /**
     * 一次循环操作的间隔时间
     */
    private long interval = 1000;
    /**
     * 循环次数，0为无限循环
     */
    private long loopTimes = 0;
    /**
     * 操作列表
     */
    private List<ClickConfig> actions = new ArrayList<>();

    public List<ClickConfig> getActions() {
        return actions;
    }

    public long getInterval() {
        return interval;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getLoopTimes() {
        return loopTimes;
    }

    /**
     * Equality rests on id alone. Two scripts with the same id but different names or actions
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ClickScript.class != o.getClass()) return false;
        ClickScript other = (ClickScript) o;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show up here.
     */
    public void setActions(List<ClickConfig> actions) {
        this.actions = actions;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLoopTimes(long loopTimes) {
        this.loopTimes = loopTimes;
    }
}
