/*
 * Stand-in for the device's dictionary engine, which is absent here; written for this project.
 * MyDictInitEngine always refuses (returns -1), so CheckMachineCode's licence check stays in force.
 */
package com.evmelin.dreye;

public class MyDictInitEngineManager
{
	// -1: no dictionary engine on this machine
	public int MyDictInitEngine(String dataPath, int mode, int option)
	{
		return -1;
	}
}
