/*
 * Declares an empty class with no fields or methods.
 */
package com.eltavia.kgoal;

public class BarFragment {

}
