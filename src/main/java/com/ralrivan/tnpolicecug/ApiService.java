/*
 * Declares a Retrofit form-encoded POST to otpcheck.php that sends the cugno and otp fields and
 * returns the body as a String.
 */
package com.ralrivan.tnpolicecug;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {
    @FormUrlEncoded
    @POST("otpcheck.php")
    Call<String> otpCheck(@Field("cugno") String cugno, @Field("otp") String otp);
}
