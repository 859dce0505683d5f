package com.brivirio.fragment;

/**
 * Call screen for LG devices: the same screen as FragmentTelSam.
 */
public class FragmentTelLg extends FragmentTelSam
{
}
