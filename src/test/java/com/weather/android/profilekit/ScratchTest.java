package com.weather.android.profilekit;

import com.sun.net.httpserver.HttpServer;
import com.weather.android.profilekit.aws.services.AwsConfig;
import com.weather.android.profilekit.logging.Logger;
import com.weather.android.profilekit.ups.ProfileProvider;
import com.weather.android.profilekit.ups.Ups;
import com.weather.privacy.Consent;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import io.reactivex.Single;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static String cookie;
    static String http(String method, String url, String cookieH, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (cookieH != null) c.setRequestProperty("Cookie", cookieH);
        if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes()); }
        int code = c.getResponseCode();
        if (c.getHeaderField("Set-Cookie") != null) cookie = c.getHeaderField("Set-Cookie");
        String r = code < 400 ? new String(c.getInputStream().readAllBytes()) : "";
        System.out.println(method + " " + url + " -> " + code + " " + r);
        return r;
    }

    @Test
    public void kit() throws Exception {
        RxJavaPlugins.setSingleSchedulerHandler(s -> Schedulers.trampoline());
        HttpServer server = LocalServer.start(0, new File("stubs/server/data"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        http("POST", base + "/session", null, "key");
        http("POST", base + "/ups/p/", cookie, "{\"id\":\"dev1\",\"provider\":\"anonymous\"}");
        Logger log = new Logger() {
            public void d(String t, String m) { System.out.println("D " + m); }
            public void i(String t, String m) { System.out.println("I " + m); }
            public void w(String t, String m) { System.out.println("W " + m); }
            public void e(String t, String m, Throwable e) { System.out.println("E " + m + " " + e); }
        };
        ProfileProvider pp = new ProfileProvider() {
            public String getUuid() { return "dev1"; }
            public String getUpsCookie() { return cookie; }
            public Single<Boolean> isProfileReady() { return Single.just(true); }
        };
        Ups ups = Ups.init(RuntimeEnvironment.getApplication(), base, new AwsConfig(base + "/queue/profile-change"), pp, log);
        ups.getConsentRepository().saveConsent(new Consent("ads", true, true, new Date())).subscribeOn(Schedulers.io()).blockingAwait();
        http("GET", base + "/ups/p/", cookie, null);
        ups.getConsentRepository().saveConsent(new Consent("ads", false, false, new Date())).subscribeOn(Schedulers.io()).blockingAwait();
        http("GET", base + "/ups/p/", cookie, null);
        List<Consent> l = ups.getConsentRepository().getConsents().subscribeOn(Schedulers.io()).blockingGet();
        System.out.println(l);
        ups.getConsentRepository().clearConsents().subscribeOn(Schedulers.io()).blockingAwait();
        ups.getConsentRepository().saveConsent(new Consent("ads", true, false, new Date())).subscribeOn(Schedulers.io()).blockingAwait();
        http("GET", base + "/ups/p/", cookie, null);
        ups.getChangeQueue().checkAndSendUpdateMessage("DE").subscribeOn(Schedulers.io()).blockingAwait();
        http("GET", base + "/queue/profile-change", null, null);
        System.out.println(ups.getProfileManager().getProfile().blockingGet());
        ups.getProfileManager().deleteProfile().blockingAwait();
        http("GET", base + "/ups/p/", cookie, null);
        server.stop(0);
    }
}
