package com.elvitra.tagtavlan;

import android.text.TextUtils;

class TrainItem {
    String advertisedTime;
    String destination;
    String locationSignature;
    String track;
    String trainIdent;
    String[] productInformation;
    String estimatedTime;
    boolean estimatePreliminary;
    String[] deviations;
    boolean canceled;
    TVDTO.Location[] via;
    boolean advertised;
    String technicalTrainIdent;
    String scheduledDepartureTime;
    String timeAtLocation;
    String modifiedTime;
    boolean estimateValid;
    boolean noEstimatedTime;
    boolean hasReplacement;
    boolean departure;
    boolean past;
    boolean deleted;
    boolean keepVisible;
    String statusText;
    String infoText;
    String noteText;

    TrainItem(String advertisedTime, String destination, String locationSignature, String track, String trainIdent,
              String[] productInformation, String estimatedTime, boolean estimatePreliminary, String[] deviations,
              boolean canceled, TVDTO.Location[] via, boolean advertised, String technicalTrainIdent,
              String scheduledDepartureTime, String timeAtLocation, String modifiedTime, boolean estimateValid,
              boolean noEstimatedTime, boolean hasReplacement, boolean departure, boolean past) {
        this.advertisedTime = advertisedTime;
        this.destination = destination;
        this.locationSignature = locationSignature;
        this.track = track;
        this.trainIdent = trainIdent;
        this.productInformation = productInformation;
        this.estimatedTime = estimatedTime;
        this.estimatePreliminary = estimatePreliminary;
        this.deviations = deviations;
        this.canceled = canceled;
        this.via = via;
        this.advertised = advertised;
        this.technicalTrainIdent = technicalTrainIdent;
        this.scheduledDepartureTime = scheduledDepartureTime;
        this.timeAtLocation = timeAtLocation;
        this.modifiedTime = modifiedTime;
        this.estimateValid = estimateValid;
        this.noEstimatedTime = noEstimatedTime;
        this.hasReplacement = hasReplacement;
        this.departure = departure;
        this.past = past;
        // What the row shows and an update can change, for the list's diff to compare
        this.statusText = estimatedTime + " " + estimatePreliminary + " " + estimateValid + " " + noEstimatedTime + " "
                + timeAtLocation + " " + canceled + " " + hasReplacement;
        this.infoText = deviations != null ? TextUtils.join("\n", deviations) : null;
        this.noteText = track;
    }
}
