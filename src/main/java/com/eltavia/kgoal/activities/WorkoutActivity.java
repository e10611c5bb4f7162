/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.eltavia.kgoal.activities;

public class WorkoutActivity {
}
