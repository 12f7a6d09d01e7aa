/*
 * Supplies mute durations in milliseconds: four standard choices for starting a mute and a single
 * 15-minute choice for extending one.
 */
package com.torvilor.android.arlosmart.mute;

import com.torvilor.android.utils.developer.muteperiod.MutePeriodDevRepository;

import java.util.ArrayList;
import java.util.List;

public class MuteNotificationsTimeRepository {
  /**
   * Computed in int arithmetic before widening; the largest, 24 hours, is 86,400,000 and fits in
   * an int.
   */
  private static final long PERIOD_15_MINUTES = 1000 * 60 * 15;
  private static final long PERIOD_30_MINUTES = 1000 * 60 * 30;
  private static final long PERIOD_1_HOUR = 1000 * 60 * 60;
  private static final long PERIOD_3_HOURS = 1000 * 60 * 60 * 3;
  private static final long PERIOD_24_HOURS = 1000 * 60 * 60 * 24;


  public static List<Long> getMutePeriods() {
    List<Long> times = new ArrayList<>();
    times.add(PERIOD_30_MINUTES);
    times.add(PERIOD_1_HOUR);
    times.add(PERIOD_3_HOURS);
    times.add(PERIOD_24_HOURS);

    // A developer-set period is multiplied by 60 * 1000, so it is read as minutes, and is put
    // first, e.g. 5 becomes 300,000 ms ahead of the 30-minute entry.
    if(MutePeriodDevRepository.INSTANCE.isSet()) {
      times.add(0, (long) (MutePeriodDevRepository.INSTANCE.getPeriod() * 60 * 1000));
    }

    return times;
  }

  public static List<Long> getUpdateMutePeriods() {
    List<Long> times = new ArrayList<>();
    times.add(PERIOD_15_MINUTES);
    return times;
  }
}
