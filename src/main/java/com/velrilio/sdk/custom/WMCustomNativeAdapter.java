package com.velrilio.sdk.custom;

import com.velrilio.sdk.natives.WMNativeAdData;

import java.util.List;

/**
 * The base of native ad adapters: a loaded native adapter hands out its ad data list.
 */
public abstract class WMCustomNativeAdapter extends WMAdBaseAdapter {

    @Override
    public abstract List<WMNativeAdData> getNativeAdDataList();
}
