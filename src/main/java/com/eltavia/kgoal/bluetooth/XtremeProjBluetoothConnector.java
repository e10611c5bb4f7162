package com.eltavia.kgoal.bluetooth;

public class XtremeProjBluetoothConnector
{
}
