package com.milerix.manager.conf.bean;

/**
 * The Note component: the rating prompt, asked until the user has rated.
 */
public class APComponentNote extends APComponent {
}
