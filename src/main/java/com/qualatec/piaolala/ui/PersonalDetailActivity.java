/*
 * Declares an empty class with no fields, methods or superclass.
 */
package com.qualatec.piaolala.ui;

public class PersonalDetailActivity {}
