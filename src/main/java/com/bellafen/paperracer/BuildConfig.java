package com.bellafen.paperracer;

public final class BuildConfig {
}
