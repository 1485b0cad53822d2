/*
 * Models a radio error event notification that reports its fixed notification type and is built
 * from a comma-delimited string; the built object holds no parsed values.
 */
package com.zebra.ASCII_SDK;

public class Notification_RadioerrorEventNotify extends Notification
{


    @Override
    public NOTIFICATION_TYPE getNotificationType() {
        return NOTIFICATION_TYPE.RADIOERROREVENTNOTIFY;
    }


    /**
     * cStringToProcess must be non-null, because split is called on it directly.
     */
    public static Notification_RadioerrorEventNotify FromString(String cStringToProcess)
    {
        Notification_RadioerrorEventNotify objNotification = new Notification_RadioerrorEventNotify();
        cStringToProcess.split(",", -1); //comma delimited
        return objNotification;
    }
}
