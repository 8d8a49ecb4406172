/*
 * Declares an empty public class with no fields or methods.
 */
package com.qualatec.piaolala.business;

public class NetworkManagement {
}
