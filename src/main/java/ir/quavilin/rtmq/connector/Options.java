/*
 * Holds the connect timeout, stored in milliseconds, and the keep-alive, stored in seconds, with
 * defaults of 30000 ms and 10 s. The setters convert a value from any TimeUnit into the stored
 * unit, and the getters return each value as an int in either unit.
 */
package ir.quavilin.rtmq.connector;

import java.util.concurrent.TimeUnit;

public class Options {
    /**
     * Stored in milliseconds; getConnectTimeout returns it directly and getConnectTimeoutInSeconds
     * derives the seconds value from it.
     */
    private long connectTimeoutInMillis = 30 * 1000;
    /**
     * Stored in whole seconds, so anything finer is lost at set time.
     */
    private long keepAliveInSeconds = 10;

    /**
     * Writes the same values as the field initializers, 30000 ms and 10 s.
     */
    public static Options getDefault() {
        Options options = new Options();
        options.connectTimeoutInMillis = 30 * 1000;
        options.keepAliveInSeconds = 10;
        return options;
    }

    public int getConnectTimeout() {
        return (int) connectTimeoutInMillis;
    }

    public int getConnectTimeoutInSeconds() {
        // Truncates: a 1500 ms timeout reports 1 s, and any value under 1000 ms reports 0.
        return (int) TimeUnit.MILLISECONDS.toSeconds(getConnectTimeout());
    }

    public int getKeepAlive() {
        return (int) keepAliveInSeconds;
    }

    public int getKeepAliveInMillis() {
        // Scales whole seconds back up, so the default 10 s gives 10000 ms.
        return getKeepAlive() * 1000;
    }

    /**
     * A null unit resets to 30 s.
     */
    public void setConnectTimeout(long connectTimeout, TimeUnit connectTimeoutUnit) {
        if (null == connectTimeoutUnit) {
            this.connectTimeoutInMillis = 30 * 1000;
        } else {
            switch (connectTimeoutUnit) {
                case NANOSECONDS:
                    // Truncates toward zero: 1,500,000 ns becomes 1 ms, and anything under
                    // 1,000,000 ns becomes 0.
                    this.connectTimeoutInMillis = TimeUnit.NANOSECONDS.toMillis(connectTimeout);
                    break;
                case MICROSECONDS:
                    this.connectTimeoutInMillis = TimeUnit.MICROSECONDS.toMillis(connectTimeout);
                    break;
                case MILLISECONDS:
                    this.connectTimeoutInMillis = connectTimeout;
                    break;
                case SECONDS:
                    this.connectTimeoutInMillis = TimeUnit.SECONDS.toMillis(connectTimeout);
                    break;
                case MINUTES:
                    // Example: 2 minutes becomes 120000 ms.
                    this.connectTimeoutInMillis = TimeUnit.MINUTES.toMillis(connectTimeout);
                    break;
                case HOURS:
                    this.connectTimeoutInMillis = TimeUnit.HOURS.toMillis(connectTimeout);
                    break;
                case DAYS:
                    this.connectTimeoutInMillis = TimeUnit.DAYS.toMillis(connectTimeout);
                    break;
                // Each of the seven TimeUnit constants has its own case, so this branch is not
                // reached; it would leave the previous value in place.
                default:
                    break;
            }
        }
    }

    /**
     * A null unit resets to 10 s. Conversion truncates toward zero, so 1500 ms becomes 1 s and
     * under 1000 ms becomes 0.
     */
    public void setKeepAlive(long keepAlive, TimeUnit keepAliveUnit) {
        if (null == keepAliveUnit) {
            this.keepAliveInSeconds = 10;
        } else {
            switch (keepAliveUnit) {
                case NANOSECONDS:
                    this.keepAliveInSeconds = TimeUnit.NANOSECONDS.toSeconds(keepAlive);
                    break;
                case MICROSECONDS:
                    this.keepAliveInSeconds = TimeUnit.MICROSECONDS.toSeconds(keepAlive);
                    break;
                case SECONDS:
                    this.keepAliveInSeconds = TimeUnit.SECONDS.toSeconds(keepAlive);
                    break;
                case MINUTES:
                    // Example: 2 minutes becomes 120 s, which getKeepAliveInMillis reports as
                    // 120000.
                    this.keepAliveInSeconds = TimeUnit.MINUTES.toSeconds(keepAlive);
                    break;
                case HOURS:
                    this.keepAliveInSeconds = TimeUnit.HOURS.toSeconds(keepAlive);
                    break;
                case DAYS:
                    this.keepAliveInSeconds = TimeUnit.DAYS.toSeconds(keepAlive);
                    break;
                case MILLISECONDS:
                    this.keepAliveInSeconds = TimeUnit.MILLISECONDS.toSeconds(keepAlive);
                    break;
                default:
                    break;
            }
        }
    }
}
