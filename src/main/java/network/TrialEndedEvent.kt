package network

/**
 * Posted on the EventBus when the token request is refused with "trial ended".
 */
class TrialEndedEvent
