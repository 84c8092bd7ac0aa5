package com.belsara.caldevik_api.models;

/**
 * A waiting consultation's place in the doctors' queue (JSON keys doctor_is_available,
 * queue_number).
 */
public class ChatQueue {
    private Boolean doctorIsAvailable;
    private Integer queueNumber;

    public Boolean getDoctorIsAvailable() {
        return doctorIsAvailable;
    }

    public Integer getQueueNumber() {
        return queueNumber;
    }
}
