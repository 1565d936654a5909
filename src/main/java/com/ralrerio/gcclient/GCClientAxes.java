/*
 * Integer codes that identify controller inputs: buttons 0x01–0x0A, pause and menu 0x13/0x14,
 * analog sticks 0x80–0x83, accelerometer and gyro 0xe6–0xeb, eight touch slots 0xf0–0xf7, mouse
 * 0x100–0x103, d-pad axes 0x801/0x802, and d-pad and back at 0x2710/0x2711. The class holds only
 * these constants.
 */
package com.ralrerio.gcclient;

public final class GCClientAxes {
    public final static int GC_AXIS_LEFT_ANALOG_STICK_X= 0x80;
    public final static int GC_AXIS_LEFT_ANALOG_STICK_Y=0x81;
    public final static int GC_AXIS_RIGHT_ANALOG_STICK_X=0x82;
    public final static int GC_AXIS_RIGHT_ANALOG_STICK_Y=0x83;
    public final static int GC_AXIS_MOUSE_X=0x100;
    public final static int GC_AXIS_MOUSE_Y=0x101;
    public final static int GC_AXIS_MOUSE_BUTTON_LEFT=0x102;
    public final static int GC_AXIS_MOUSE_BUTTON_RIGHT=0x103;
    public final static int GC_AXIS_ACCELEROMETERX=0xe6;
    public final static int GC_AXIS_ACCELEROMETERY=0xe7;
    public final static int GC_AXIS_ACCELEROMETERZ=0xe8;
    public final static int GC_AXIS_GYROX=0xe9;
    public final static int GC_AXIS_GYROY=0xea;
    public final static int GC_AXIS_GYROZ=0xeb;
    public final static int GC_AXIS_TOUCH0=0xf0;
    public final static int GC_AXIS_TOUCH1=0xf1;
    public final static int GC_AXIS_TOUCH2=0xf2;
    public final static int GC_AXIS_TOUCH3=0xf3;
    public final static int GC_AXIS_TOUCH4=0xf4;
    public final static int GC_AXIS_TOUCH5=0xf5;
    public final static int GC_AXIS_TOUCH6=0xf6;
    public final static int GC_AXIS_TOUCH7=0xf7;
    public final static int GC_AXIS_BUTTON_1=0x01;
    public final static int GC_AXIS_BUTTON_2=0x02;
    public final static int GC_AXIS_BUTTON_3=0x03;
    public final static int GC_AXIS_BUTTON_4=0x04;
    public final static int GC_AXIS_BUTTON_5=0x05;
    public final static int GC_AXIS_BUTTON_6=0x06;
    public final static int GC_AXIS_BUTTON_7=0x07;
    public final static int GC_AXIS_BUTTON_8=0x08;
    public final static int GC_AXIS_BUTTON_9=0x09;
    public final static int GC_AXIS_BUTTON_10=0x0A;
    public final static int GC_AXIS_MENU_BUTTON=0x14;
    public final static int GC_AXIS_PAUSE_BUTTON=0x13;
    public final static int GC_AXIS_BACK_BUTTON=0x2711;
    public final static int GC_AXIS_DPAD=0x2710;
    /**
     * GamepadDevice sends DPAD_X and DPAD_Y in place of Android d-pad key codes: -1 for left or
     * up, 1 for right or down, 0 on release.
     */
    public final static int GC_AXIS_DPAD_X=0x801;
    public final static int GC_AXIS_DPAD_Y=0x802;
   
}
