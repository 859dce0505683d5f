package com.brivirio.fragment;

/**
 * Call screen for VEGA devices: the same screen as FragmentTelSam.
 */
public class FragmentTelVega extends FragmentTelSam
{
}
