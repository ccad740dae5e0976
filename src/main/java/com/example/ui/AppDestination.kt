package com.example.ui

/** The screen the app shows: the splash while loading, the student gate, or the exam. */
enum class AppDestination { Loading, StudentGate, ExamSession }
