/*
 * Wraps single framework calls in static methods. Each method takes the receiver as its first
 * argument, calls the same-named method on it with the other arguments unchanged, and returns that
 * call's result when there is one. The methods share no state and need no call order.
 */
package androidx.tracing;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.analytics.AnalyticsJobService;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Static helpers that forward framework API calls to the given receivers.
 */
public final class ApiCompatHelper {

    /**
     * Returns whatever the service's own getApplicationContext gives, and nothing is cached here.
     */
    public static Context getApplicationContext(JobInfoSchedulerService jobInfoSchedulerService) {
        return jobInfoSchedulerService.getApplicationContext();
    }

    /**
     * Both overloads pass the attribute arrays and default style values straight through. The View
     * method they reach exists only from API 29, so a caller on an older SDK level must not reach
     * these calls.
     */
    public static void saveAttributeDataForStyleable(RecyclerView recyclerView,
                                              Context context,
                                              int[] attrs,
                                              AttributeSet attrSet,
                                              TypedArray typedArray,
                                              int defStyleAttr,
                                              int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, attrs, attrSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void saveAttributeDataForStyleable(ViewPager2 viewPager2,
                                              Context context,
                                              int[] attrs,
                                              AttributeSet attrSet,
                                              TypedArray typedArray,
                                              int defStyleAttr,
                                              int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, attrs, attrSet, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * When needsReschedule is true, the job scheduler is asked to run the job again under its
     * back-off policy. When it is false, the job simply ends.
     */
    public static void jobFinished(JobInfoSchedulerService jobInfoSchedulerService,
                            JobParameters jobParameters,
                            boolean needsReschedule) {
        jobInfoSchedulerService.jobFinished(jobParameters, needsReschedule);
    }

    public static void jobFinished(AnalyticsJobService analyticsJobService,
                            JobParameters jobParameters,
                            boolean needsReschedule) {
        analyticsJobService.jobFinished(jobParameters, needsReschedule);
    }

    /**
     * View.setKeyboardNavigationCluster exists only from API 26, so the same SDK level rule
     * applies as for the styleable overloads.
     */
    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * Returns true only when startId matches the service's latest start request and the stop goes
     * ahead. An older id leaves the service running and gives false.
     */
    public static boolean stopSelfResult(AnalyticsJobService analyticsJobService, int startId) {
        return analyticsJobService.stopSelfResult(startId);
    }

    /**
     * setTouchscreenBlocksFocus is a ViewGroup method available from API 21.
     */
    public static void setTouchscreenBlocksFocus(AppBarLayout appBarLayout, boolean touchscreenBlocksFocus) {
        appBarLayout.setTouchscreenBlocksFocus(touchscreenBlocksFocus);
    }
}
