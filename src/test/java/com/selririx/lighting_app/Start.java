/*
 * Boots MainActivity through Dart, asks for the time zone over Pigeon to show the channels answer,
 * then creates and starts BackServer with the intent the activity started, printing each step.
 */
package com.selririx.lighting_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, and prints what started. Not part of the test run:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("application: " + application.getClass().getName());
        Dart dart = new Dart();
        System.out.println("activity: " + dart.activity.getClass().getName() + ", plugin " + dart.activity.plugin);
        System.out.println("time zone asked over Pigeon: " + ((ble.bridge.Pigeon.TimeZoneMessage) dart.local("getNativeTimeZone")).timeZone);
        Intent intent = shadowOf(application).getNextStartedService();
        // The service is built from the recorded intent, so startCommand sees what the activity
        // sent; with no started service that intent is null.
        BackServer server = Robolectric.buildService(BackServer.class, intent).create().startCommand(0, 1).get();
        System.out.println("service: " + server.getClass().getName() + " for " + intent);
    }
}
