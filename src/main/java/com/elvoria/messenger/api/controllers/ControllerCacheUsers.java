/*
 * Declares a controller class with no fields or methods.
 */
package com.elvoria.messenger.api.controllers;

public class ControllerCacheUsers {
}
