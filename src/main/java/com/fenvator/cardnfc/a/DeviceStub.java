/*
 * Empty public class that declares no members.
 */
package com.fenvator.cardnfc.a;

public class DeviceStub
{
}
