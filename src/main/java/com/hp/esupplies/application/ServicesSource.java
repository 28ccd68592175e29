package com.hp.esupplies.application;

/**
 * Gives activities, fragments and services access to the application's Services
 */
public interface ServicesSource
{
    /**
     * Implementations here get it by casting the Application to ServicesSource.
     */
    public Services getServices();
}
