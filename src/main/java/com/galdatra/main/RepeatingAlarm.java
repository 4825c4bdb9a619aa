/*
 * Runs when the alarm fires and works through today's comma-separated alarm list. Entries whose
 * start minute equals the current minute are posted as notifications. Entries that start later are
 * written back to the alarms file, and the alarm is rescheduled for the first of them. When none
 * start later, the next alarm is set for the next midnight. If storage is not mounted, the only
 * action is to retry one minute later. Element 0 of the list is never treated as an entry.
 */
package com.galdatra.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class RepeatingAlarm extends BroadcastReceiver {
    
    /**
     * Reads the first four characters as a minute of the day, counted from midnight: "0545" gives
     * 545, which is 9:05. Text that is not a number gives 0.
     */
    private static int parseStartMinute(String entry) {
        int result;
        try {
            result = Integer.parseInt(entry.substring(0, 4));
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }
    
    /**
     * Adding 24 hours and then zeroing hour, minute and second gives next midnight.
     */
    private static void scheduleNextDay(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        GaldatraStorage.scheduleAlarm(context, calendar.getTimeInMillis());
    }
    
    /**
     * Reads the number that starts at character 12 of the file name and stops six characters
     * before its end. For a 20-character name that is characters 12 and 13. Text that is not a
     * number gives 0.
     */
    private static int parseDurationMinutes(String entry) {
        int result;
        String name = GaldatraStorage.fileName(entry);
        try {
            result = Integer.parseInt(name.substring(12, name.length() - 6));
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Paths are set up on demand when dataDir is still null.
        if (GaldatraStorage.dataDir == null) {
            GaldatraStorage.initPaths(null, null);
        }
        
        // Unmounted storage retries one minute later.
        if (!GaldatraStorage.isStorageMounted()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MINUTE, 1);
            GaldatraStorage.scheduleAlarm(context, calendar.getTimeInMillis());
        } else {
            String alarmText = GaldatraStorage.getTodayAlarmText();
            // When no text exists for today, writeTodayAlarms builds it and the text is read
            // again.
            if (alarmText == null) {
                GaldatraStorage.writeTodayAlarms();
                alarmText = GaldatraStorage.getTodayAlarmText();
            }
            
            String[] alarmEntries;
            if ((alarmText != null) && (alarmText.length() != 0)) {
                alarmEntries = alarmText.split(",");
                int lastIndex = alarmEntries.length - 1;
                
                Calendar calendar = Calendar.getInstance();
                long now = System.currentTimeMillis();
                calendar.setTimeInMillis(now);
                int nowMinute = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
                
                // A lastIndex of 0 means the text holds only element 0, which the loop never
                // reads, so this goes straight to midnight scheduling.
                if (lastIndex != 0) {
                    ArrayList currentEntries = new ArrayList();
                    ArrayList futureEntries = new ArrayList();
                    boolean alarmScheduled = false;
                    boolean isFirstFuture = true;
                    
                    // Starts at 1 to skip element 0. Entries that start before the current minute
                    // fall in neither list, so they are dropped from the rewritten file.
                    for (int i = 1; i <= lastIndex; i++) {
                        int startMinute = parseStartMinute(alarmEntries[i]);
                        
                        // Parse duration to compute end time
                        Calendar tempCal = Calendar.getInstance();
                        tempCal.setTimeInMillis(now);
                        tempCal.set(Calendar.HOUR_OF_DAY, 0);
                        tempCal.set(Calendar.MINUTE, 0);
                        tempCal.set(Calendar.SECOND, 0);
                        tempCal.add(Calendar.MINUTE, startMinute);
                        
                        int durationMinutes = parseDurationMinutes(alarmEntries[i]);
                        tempCal.add(Calendar.MINUTE, durationMinutes);
                        
                        if (startMinute == nowMinute) {
                            currentEntries.add(alarmEntries[i]);
                        } else if (startMinute > nowMinute) {
                            // Only the first later entry in list order sets the alarm, so it is
                            // the earliest only if the list is sorted by start minute.
                            if (isFirstFuture) {
                                // Reset to beginning of day and add start minutes
                                calendar.setTimeInMillis(now);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.add(Calendar.MINUTE, startMinute);
                                GaldatraStorage.scheduleAlarm(context, calendar.getTimeInMillis());
                                alarmScheduled = true;
                                isFirstFuture = false;
                            }
                            futureEntries.add(alarmEntries[i]);
                        }
                    }
                    
                    int currentCount = currentEntries.size();
                    if (currentCount > 0) {
                        // The records go to +notify, which may be gone since the first start.
                        new File(GaldatraStorage.notifyDir).mkdirs();
                        calendar.setTimeInMillis(now);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        long dayStart = calendar.getTimeInMillis();
                        int lastCurrentIndex = currentCount - 1;
                        
                        for (int i = 0; i < currentCount; i++) {
                            String entry = (String) currentEntries.get(i);
                            calendar.setTimeInMillis(dayStart);
                            // The notification time is midnight plus start plus duration: start
                            // 600 with duration 30 gives 10:30.
                            int notifyMinutes = parseStartMinute(entry) + parseDurationMinutes(entry);
                            calendar.add(Calendar.MINUTE, notifyMinutes);
                            long triggerTime = calendar.getTimeInMillis();
                            int entryLength = entry.length();
                            // Replaces the last four characters with ".jpg"; the result has the
                            // same length as entry, so substring(4, entryLength) just drops the
                            // four-digit start. For example, "0600name.xyz" passes "name.jpg".
                            String iconName = entry.substring(0, entryLength - 4) + ".jpg";
                            // The flag is true for every entry but the last one posted.
                            GaldatraStorage.postNotification(context, i != lastCurrentIndex, triggerTime, iconName.substring(4, entryLength));
                        }
                    }
                    
                    String[] futureArray = null;
                    int futureCount = futureEntries.size();
                    if (futureCount > 0) {
                        futureArray = new String[futureCount];
                        for (int i = 0; i < futureCount; i++) {
                            futureArray[i] = (String) futureEntries.get(i);
                        }
                    }
                    
                    // futureArray stays null when no later entries remain.
                    GaldatraStorage.writeAlarmsFile(futureArray);
                    // A future alarm is already set, so the midnight fallback must not replace it.
                    if (alarmScheduled) {
                        return;
                    }
                }
                
                scheduleNextDay(context);
            } else {
                scheduleNextDay(context);
            }
        }
    }
}
