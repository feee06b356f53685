/*
 * Hands out one Retrofit instance and the API service built from it. The instance is made on the
 * first call to getRetrofit and then reused. The scalars converter lets service methods take and
 * return plain strings and primitives.
 */
package app.data;

import com.ralrivan.tnpolicecug.ApiService;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public abstract class ApiClient {
    // The system property otp.server points the app at another server, such as stubs/OtpServer.
    private static final String BASE_URL = System.getProperty("otp.server", "https://portal.example/api/");
    private static Retrofit retrofit = null;

    public static Retrofit getRetrofit() {
            if (retrofit == null) {
                retrofit = new Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .build();
            }
        return retrofit;
    }

    public static ApiService createService() {
        return getRetrofit().create(ApiService.class);
    }
}
