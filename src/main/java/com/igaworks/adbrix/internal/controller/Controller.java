package com.igaworks.adbrix.internal.controller;

/**
 * Marker for the object that runs the SDK's tasks; DefaultController implements it.
 */
public interface Controller {
}
