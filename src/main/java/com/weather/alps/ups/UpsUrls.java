package com.weather.alps.ups;

/**
 * The URLs of the DSX session and the UPS calls on one server. The endpoint, service and alert
 * product URLs end in "/": an id is appended to them.
 */
final class UpsUrls {
    final String dsxSessionUrl;
    final String ssoUrl;
    /**
     * The profile: POST creates the account, GET reads it. The profile kit's base is the folder
     * above it ("p/" relative to "/ups/").
     */
    final String profileUrl;
    final String endpointsUrl;
    final String preferencesUrl;
    final String servicesUrl;
    final String thunderstormServiceUrl;
    final String extremeHeatServiceUrl;
    final String heavyRainServiceUrl;
    final String highWindServiceUrl;
    final String denseFogServiceUrl;
    final String extremeColdServiceUrl;
    final String heavySnowServiceUrl;
    final String iceServiceUrl;

    /**
     * @param server the DSX server, e.g. "https://dsx.example", without a trailing "/"
     */
    UpsUrls(final String server) {
        dsxSessionUrl = server + "/session";
        ssoUrl = server + "/ups/sso";
        profileUrl = server + "/ups/p/";
        endpointsUrl = profileUrl + "endpoint/";
        preferencesUrl = profileUrl + "preferences";
        servicesUrl = profileUrl + "service/";
        thunderstormServiceUrl = servicesUrl + "thunderstorm/";
        extremeHeatServiceUrl = servicesUrl + "extremeheat/";
        heavyRainServiceUrl = servicesUrl + "heavyrain/";
        highWindServiceUrl = servicesUrl + "highwind/";
        denseFogServiceUrl = servicesUrl + "densefog/";
        extremeColdServiceUrl = servicesUrl + "extremecold/";
        heavySnowServiceUrl = servicesUrl + "heavysnow/";
        iceServiceUrl = servicesUrl + "ice/";
    }
}
