package com.tellenix.lumu.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.lumu.R;
import com.tellenix.lumu.beans.PhotoParameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Holds the time, aperture and ISO series read from assets/photo_parameters.json and does the
 * exposure arithmetic. Each series is keyed by the EV step setting ("1" full, "2" half and "3"
 * third stops) and lists label to value in ascending value order.
 */
public class PhotoParametersHelper {

    private static final String PARAMETERS_FILE = "photo_parameters.json";

    /**
     * Incident-light meter constant, the "value C" shown on the Photo screen.
     */
    private static final double METER_CONSTANT = 330.0;

    /**
     * Film reciprocity exponent, used in analog mode for exposures longer than one second.
     */
    private static final double RECIPROCITY_EXPONENT = 1.3;

    private static PhotoParametersHelper sInstance;

    private PhotoParameters mPhotoParameters;
    private String mParametersStep;
    private boolean mIsAnalogMode;

    private PhotoParametersHelper(Context context) {
        try (InputStream inputStream = context.getAssets().open(PARAMETERS_FILE)) {
            mPhotoParameters = new ObjectMapper().readValue(inputStream, PhotoParameters.class);
        } catch (IOException e) {
            // The file ships with the app, so this only happens with a broken build.
            throw new IllegalStateException("Cannot read " + PARAMETERS_FILE, e);
        }
        mParametersStep = "1";
        // The saved camera type applies from start-up; SettingsFragment updates it on change.
        String cameraType = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.camera_type_key), "1");
        mIsAnalogMode = cameraType.equals("2");
    }

    public static synchronized PhotoParametersHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PhotoParametersHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Selects the series for the EV step: "1", "2" or "3".
     */
    public void setParametersStep(String step) {
        mParametersStep = step;
    }

    /**
     * With an analog (film) camera, times over one second get the reciprocity correction.
     */
    public void setAnalogMode(boolean analogMode) {
        mIsAnalogMode = analogMode;
    }

    public LinkedHashMap<String, Double> getTimeParameters() {
        return mPhotoParameters.getTime().get(mParametersStep);
    }

    public LinkedHashMap<String, Double> getApertureParameters() {
        return mPhotoParameters.getAperture().get(mParametersStep);
    }

    public LinkedHashMap<String, Integer> getIsoParameters() {
        return mPhotoParameters.getIso().get(mParametersStep);
    }

    public double getTimeParameterForKey(String key) {
        return getTimeParameters().get(key);
    }

    public double getApertureParameterForKey(String key) {
        return getApertureParameters().get(key);
    }

    public int getIsoParameterForKey(String key) {
        return getIsoParameters().get(key);
    }

    /**
     * Index of the last listed time not above the given one, or -1 when all are above it.
     */
    public int findNearestTimeParameterIndex(double time) {
        return findNearestIndex(getTimeParameters().values(), time);
    }

    /**
     * Index of the last listed aperture not above the given one, or -1 when all are above it.
     */
    public int findNearestApertureParameterIndex(double aperture) {
        return findNearestIndex(getApertureParameters().values(), aperture);
    }

    private int findNearestIndex(Collection<Double> values, double value) {
        // The values are in ascending order.
        int index = -1;
        for (double listedValue : values) {
            if (listedValue > value) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Illuminance in lux from the sensor's lux reading and the calibration in percent.
     */
    public double calculateIluminance(double value, int calibration) {
        return value * (1 + calibration / 100.0);
    }

    /**
     * EV = log2(lux * ISO / C) less the exposure correction and filter compensation, in stops.
     */
    public double calculateExposureValue(double value, double iso, float exposureCorrection,
                                         float filterCompensation, int calibration) {
        double lux = calculateIluminance(value, calibration);
        return Math.log(lux * iso / METER_CONSTANT) / Math.log(2) - exposureCorrection
                - filterCompensation;
    }

    /**
     * Time in seconds for the aperture: t = N^2 / 2^EV.
     */
    public double calculateTime(double value, double iso, double aperture,
                                float exposureCorrection, float filterCompensation,
                                int calibration) {
        double ev = calculateExposureValue(value, iso, exposureCorrection, filterCompensation,
                calibration);
        double time = aperture * aperture / Math.pow(2, ev);
        if (mIsAnalogMode && time > 1) {
            time = Math.pow(time, RECIPROCITY_EXPONENT);
        }
        return time;
    }

    /**
     * F-number for the time in seconds: N = sqrt(t * 2^EV). In analog mode a time over one second
     * counts as the shorter time the film actually records.
     */
    public double calculateAperture(double value, double iso, double time,
                                    float exposureCorrection, float filterCompensation,
                                    int calibration) {
        double ev = calculateExposureValue(value, iso, exposureCorrection, filterCompensation,
                calibration);
        if (mIsAnalogMode && time > 1) {
            time = Math.pow(time, 1 / RECIPROCITY_EXPONENT);
        }
        return Math.sqrt(time * Math.pow(2, ev));
    }
}
