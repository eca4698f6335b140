package com.taptap.antiaddiction.service;

import com.taptap.skynet.retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

public class BaseService {
    protected final List<Call<?>> calls = new ArrayList<>();

    /**
     * Keeps the call so that the service can cancel it.
     */
    protected synchronized void addCallToCollection(Call<?> call) {
        calls.add(call);
    }
}
