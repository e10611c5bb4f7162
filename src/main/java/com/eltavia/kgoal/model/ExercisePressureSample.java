/*
 * One pressure reading with its time, used as a serializable record that the exercise classes sort
 * and measure.
 */
package com.eltavia.kgoal.model;

import java.io.Serializable;

public class ExercisePressureSample implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private long targetExerciseId;
    private int exerciseNum;
    /**
     * Milliseconds; callers compare it in 500 ms windows and divide by 1000 to get seconds.
     */
    private long sampleTime;
    /**
     * Raw device reading; callers cast it to int before gain conversion.
     */
    private double pressureValue;

    public ExercisePressureSample(){}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getExerciseNum() {
        return exerciseNum;
    }

    public void setExerciseNum(int exerciseNum) {
        this.exerciseNum = exerciseNum;
    }

    public long getTargetExerciseId() {
        return targetExerciseId;
    }

    public void setTargetExerciseId(long targetExerciseId) {
        this.targetExerciseId = targetExerciseId;
    }

    /**
     * The long pressure value is widened to double.
     */
    public ExercisePressureSample(long sampleTime, long pressureValue) {
        this.sampleTime = sampleTime;
        this.pressureValue = pressureValue;
    }

    public long getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(long sampleTime) {
        this.sampleTime = sampleTime;
    }

    public double getPressureValue() {
        return pressureValue;
    }

    public void setPressureValue(double pressureValue) {
        this.pressureValue = pressureValue;
    }
}
