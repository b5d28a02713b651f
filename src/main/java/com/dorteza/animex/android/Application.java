package com.dorteza.animex.android;

import app.auth.session.SessionManager;

import support.BaseApplication;

/*
     This is the application entry point
     which is basically the first piece of code that gets executed
 */
public class Application extends BaseApplication
{
    @Override
    public void onCreate()
    {
        // The base class setup runs first so the session manager is initialized against a fully
        // created application.
        super.onCreate();
        SessionManager.initialize(this);
    }
}
