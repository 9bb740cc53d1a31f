/*
 * A singleton that forwards every Logger call to loggingObject.
 */
package com.weather.privacy.logging

object UiLogger : Logger by loggingObject
