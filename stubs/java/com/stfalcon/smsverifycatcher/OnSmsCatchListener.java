// Replacement for SmsVerifyCatcher's listener: receives the body of an incoming SMS.
package com.stfalcon.smsverifycatcher;

public interface OnSmsCatchListener<T> {
    void onSmsCatch(T message);
}
