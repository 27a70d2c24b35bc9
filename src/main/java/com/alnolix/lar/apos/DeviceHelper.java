/*
 * Holds one shared binding of the terminal's device service and hands out its card readers,
 * beeper, pinpad and EMV kernel. me() binds on its first call and returns the same instance after
 * that; each getter asks the bound service for its peripheral on every call.
 */
package com.alnolix.lar.apos;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.beeper.UBeeper;
import com.usdk.apiservice.aidl.emv.UEMV;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.aidl.rfreader.URFReader;

/**
 * Binds the APOS terminal's device service once and hands out its peripherals.
 */
public final class DeviceHelper {

    private static DeviceHelper instance;

    private final UDeviceService service;

    private DeviceHelper(UDeviceService service) {
        this.service = service;
    }

    /**
     * Synchronized so that callers racing on the first call bind the service only once.
     */
    public static synchronized DeviceHelper me() {
        if (instance == null) {
            instance = new DeviceHelper(UDeviceService.bind());
        }
        return instance;
    }

    public UICCpuReader getICReader() {
        return service.getICReader();
    }

    public URFReader getRFReader() {
        return service.getRFReader();
    }

    public UMagReader getMagCardReader() {
        return service.getMagCardReader();
    }

    public UBeeper getBeeper() {
        return service.getBeeper();
    }

    public UPinpad getPinpad() {
        return service.getPinpad();
    }

    public UEMV getEMV() {
        return service.getEMV();
    }
}
