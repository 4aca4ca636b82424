package com.huawei.localcore.common.intention;

/**
 * Describes a completion task. The ArkTS extractor reads nothing of it.
 */
public class TaskCharacteristics {
}
