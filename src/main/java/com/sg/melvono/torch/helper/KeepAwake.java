/*
 * Hook for keeping the device awake while the flash is lit.
 */
package com.sg.melvono.torch.helper;

public interface KeepAwake {

    void acquire();
    void release();

}
