/*
 * An empty class: it declares no fields, methods, or supertype beyond Object.
 */
package com.qualatec.piaolala.ui;

public class TicketDetailActivity {
}
