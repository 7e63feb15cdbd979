package com.cyvolia.utracdriver.main.Api;

import com.cyvolia.utracdriver.driver.entities.PaymentResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Payments API (base address: the payments_api_url resource). Lists a driver's compensation
 * claims by phone number, one page (0-based) at a time.
 */
public interface PaymentsApi {

    @GET("driverPayments")
    Call<PaymentResponse> getDriverPayments(@Query("phone") String phone, @Query("page") int page);
}
