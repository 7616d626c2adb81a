package com.hj.huijing.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: builds MainActivity through its lifecycle with the
 * real AppConfig, prints what its web view loaded and the JavaScript interfaces it
 * registered, then ends. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Prints and asserts nothing; it is a way to start the app, not a check.
     */
    @Test
    public void launch() {
        PageHarness app = new PageHarness();
        System.out.println("MainActivity started: " + app.activity.getLocalClassName());
        System.out.println("Loaded URL: " + app.web().getLastLoadedUrl());
        // The two bridge names the page may use; "none" when one is not registered.
        for (String name : new String[]{"android", "dysdk"}) {
            Object bridge = app.web().getJavascriptInterface(name);
            System.out.println("JavaScript interface '" + name + "': "
                    + (bridge == null ? "none" : bridge.getClass().getName()));
        }
        // Drives the rest of the lifecycle so teardown code runs too.
        app.controller.pause().stop().destroy();
        System.out.println("MainActivity finished.");
    }
}
