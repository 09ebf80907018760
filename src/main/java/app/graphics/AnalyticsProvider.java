package app.graphics;

/** Gives the process-wide analytics tracker (stand-in, see Analytics). */
public interface AnalyticsProvider {
    Analytics.AnalyticsTracker getAnalyticsTracker();
}
