package com.getcapacitor;

/**
 * Stand-in for Capacitor's Android runtime (a host program that can't run here): the base class
 * that the host instantiates for each plug-in. SelmemexPlugin uses none of its members.
 */
public class Plugin {}
