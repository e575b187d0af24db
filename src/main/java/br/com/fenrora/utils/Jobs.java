/*
 * Gives each job constant a distinct fixed int, read back through getValue.
 */
package br.com.fenrora.utils;

public enum Jobs
{
    REFRESH_TASKS( 1023 ),
    DOWNLOAD_NOTIFICATIONS( 1028 ),
    SYNC_NOTIFICATIONS( 1029 ),
    SYNC_MESSAGES(1030);

    private int value;


    private Jobs( int val )
    {
        value = val;
    }


    public int getValue()
    {
        return value;
    }
}
