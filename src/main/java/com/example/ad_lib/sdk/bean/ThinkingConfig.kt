/*
 * App id and server url read from the thConfig object of sdk_config.json.
 */
package com.example.ad_lib.sdk.bean

class ThinkingConfig(val app_id: String, val server_url: String)
