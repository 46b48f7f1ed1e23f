/*
 * Parsed SDK config; thConfig is null when sdk_config.json has no thConfig.
 */
package com.example.ad_lib.sdk.bean

class SdkConfig(val thConfig: ThinkingConfig?)
