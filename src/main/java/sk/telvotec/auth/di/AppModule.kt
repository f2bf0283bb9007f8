/*
 * Builds the shared HTTP stack as Koin singletons, each layer feeding the next: RestLogger feeds
 * HttpLoggingInterceptor, which joins the pinner, session cookie jar and timeouts in one
 * OkHttpClient that Retrofit uses with the Gson converter. As singles, all consumers share one
 * client and one cookie jar, so cookies persist across calls.
 */
package sk.telvotec.auth.di

import android.content.Context
import org.koin.dsl.module
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import sk.telvotec.auth.BuildConfig
import sk.telvotec.auth.utils.AuthConstants
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.RestLogger
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.base.utils.managers.preferences.PreferencesImpl
import sk.telvotec.core.utils.common.SessionCookieJar

// Koin module with the app's shared singletons: loggers, AppDispatchers, Preferences
// and the HTTP stack (certificate pinning, OkHttpClient, Retrofit)
val appModule = module {

    single { TimberCrashLogger() }

    single { AppDispatchers() }

    // Bound to the Preferences interface, so consumers must request Preferences; get<Context>()
    // needs a Context defined in the Koin graph.
    single<Preferences> { PreferencesImpl(get<Context>()) }

    single { RestLogger() }
    single { GsonConverterFactory.create() }
    single {
        // Debug builds log full request and response bodies; other builds log only request and
        // response lines.
        HttpLoggingInterceptor(get<RestLogger>())
            .setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC)
    }

    single { SessionCookieJar() }

    single {
        // For each listed host, a TLS chain is accepted only if one certificate's SHA-256
        // public-key hash matches a listed pin; otherwise the call fails. All three hosts share
        // the same four pins, and unlisted hosts are not pinned.
        CertificatePinner.Builder()
            .add(
                "auth.vendor.example",
                "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
                "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=",
                "sha256/cCEWzNi/I+FkZvDg26DtaiOanBzWqPWmazmvNZUCA4U=",
                "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E="
            )
            .add(
                "gateway.ministry.example",
                "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
                "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=",
                "sha256/cCEWzNi/I+FkZvDg26DtaiOanBzWqPWmazmvNZUCA4U=",
                "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E="
            )
            .add(
                "test-gateway.ministry.example",
                "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
                "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=",
                "sha256/cCEWzNi/I+FkZvDg26DtaiOanBzWqPWmazmvNZUCA4U=",
                "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E="
            )
            .build()
    }

    single {
        OkHttpClient.Builder()
            .certificatePinner(get())
            .addInterceptor(get<HttpLoggingInterceptor>())
            .connectTimeout(AuthConstants.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(AuthConstants.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .cookieJar(get<SessionCookieJar>())
            .build()
    }

    single {
        Retrofit.Builder()
            .baseUrl("http://localhost/")
            .addConverterFactory(get<GsonConverterFactory>())
            .client(get())
            .build()
    }
}
