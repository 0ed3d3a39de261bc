/*
 * Mutable, publicly writable event settings with a multiplier, an optional tax override, a daily
 * limit bonus, weekdays, an hour window and reward commands.
 */
package com.zenretec.model;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

public final class RecycleEventDefinition {
    /**
     * With no changes, the event is enabled on Saturday and Sunday from hour 0 to 23, with
     * multiplier 2.0 and no limit bonus.
     */
    public String id = "double_weekend";
    public boolean enabled = true;
    public String displayName = "Double Recycle Weekend";
    public BigDecimal multiplier = new BigDecimal("2.0");
    /**
     * Null unless set, unlike the other fields, which all start with a value.
     */
    public BigDecimal taxOverride;
    public int dailyLimitBonus = 0;
    public List<DayOfWeek> days = new ArrayList<>(List.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY));
    public int startHour = 0;
    public int endHour = 23;
    public List<String> rewardCommands = new ArrayList<>();
}
