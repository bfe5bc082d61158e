package com.lanvezo.iptv.plugin.aidl;

parcelable PlayData;
