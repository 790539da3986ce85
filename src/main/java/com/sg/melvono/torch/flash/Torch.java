package com.sg.melvono.torch.flash;

/**
 * Flash switch used by MainActivity. The implementation is chosen by API level.
 */
public interface Torch {

    /**
     * Turn on flash
     */
    void turnOn();

    /**
     * Turn off flash
     */
    void turnOff();

    /**
     * Release resources
     */
    void release();

    /**
     * Check if is on
     * @return true if is flash is on
     */
    boolean isOn();

    /**
     * Check if is supported if camera is available
     * @return true if flash is supported
     */
    boolean isSupported();

}
