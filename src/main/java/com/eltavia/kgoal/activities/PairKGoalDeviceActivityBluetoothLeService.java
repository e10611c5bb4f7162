/*
 * Empty package-private class marked deprecated, declaring no fields or methods.
 */
package com.eltavia.kgoal.activities;

@Deprecated
class PairKGoalDeviceActivityBluetoothLeService {
}
