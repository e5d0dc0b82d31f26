package com.bbpos.listener;

/**
 * A step of the controller's flow.
 */
enum Step {
    /**
     * The only step, so every goToStep and resetToStep call passes it.
     */
    DEFAULT
}
