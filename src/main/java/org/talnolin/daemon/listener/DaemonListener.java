/*
 * Declares an empty public class with no fields or methods.
 */
package org.talnolin.daemon.listener;

public class DaemonListener {

}
