package com.dalvevel.gabbychat.Models;

/**
 * One entry of the notification lists under Notifications_app: likes, follow_request,
 * incoming_call and Visitors. Each entry holds only the time of its own kind.
 */
public class NotifiLikes {

    private Long TimeAgoLiked, TimeAgoSendFollow, TimeAgoSendCall, visited_time;

    public NotifiLikes() {
    }

    public Long getTimeAgoLiked() {
        return TimeAgoLiked;
    }

    public void setTimeAgoLiked(Long timeAgoLiked) {
        TimeAgoLiked = timeAgoLiked;
    }

    public Long getTimeAgoSendFollow() {
        return TimeAgoSendFollow;
    }

    public void setTimeAgoSendFollow(Long timeAgoSendFollow) {
        TimeAgoSendFollow = timeAgoSendFollow;
    }

    public Long getTimeAgoSendCall() {
        return TimeAgoSendCall;
    }

    public void setTimeAgoSendCall(Long timeAgoSendCall) {
        TimeAgoSendCall = timeAgoSendCall;
    }

    public Long getVisited_time() {
        return visited_time;
    }

    public void setVisited_time(Long visited_time) {
        this.visited_time = visited_time;
    }
}
