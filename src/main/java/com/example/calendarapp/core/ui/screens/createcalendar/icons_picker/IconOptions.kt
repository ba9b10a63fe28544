/*
 * Defines a fixed, ordered catalogue of 67 picker choices, each pairing a string id with a filled
 * Material icon. Every id is spelled the same as the icon property it stands for, so "Pets" maps
 * to Icons.Filled.Pets. iconByName in IconUtils.kt searches this list by id, and it uses the first
 * entry as the fallback image whenever no id matches. Because of that lookup, ids must stay unique
 * and the list must stay non-empty. The list is built once, when it is first accessed. Blank lines
 * between entries group related icons for readability only and have no effect on the list's
 * contents or order.
 */
package com.example.calendarapp.core.ui.screens.createcalendar.icons_picker

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.BabyChangingStation
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material.icons.filled.Elderly
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.EmojiPeople
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Female
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.LocalActivity
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Male
import androidx.compose.material.icons.filled.MedicalInformation
import androidx.compose.material.icons.filled.Mood
import androidx.compose.material.icons.filled.Nightlife
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Note
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PregnantWoman
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.filled.WorkHistory

/**
 * Order matters here in three ways. First, CalendarMonth must stay at index 0, because iconByName
 * returns the first entry's image for any unmatched name. Second, ids should stay unique:
 * firstOrNull returns the earliest match, so if "Star" were added twice, the later entry could
 * never be returned by name. Third, matching is exact and case-sensitive, so "pets" falls back to
 * CalendarMonth while "Pets" gets the Pets icon. If an entry's id is renamed, the old name then
 * resolves to the fallback too. If the list were emptied, first() would throw
 * NoSuchElementException.
 */
val iconOptions = listOf(
    IconOption("CalendarMonth", Icons.Filled.CalendarMonth),

    IconOption("ShoppingCart", Icons.Filled.ShoppingCart),
    IconOption("ShoppingBag", Icons.Filled.ShoppingBag),
    IconOption("Paid", Icons.Filled.Paid),
    IconOption("Savings", Icons.Filled.Savings),

    IconOption("FamilyRestroom", Icons.Filled.FamilyRestroom),
    IconOption("ChildCare", Icons.Filled.ChildCare),
    IconOption("PregnantWoman", Icons.Filled.PregnantWoman),
    IconOption("Female", Icons.Filled.Female),
    IconOption("Male", Icons.Filled.Male),
    IconOption("Groups", Icons.Filled.Groups),
    IconOption("EmojiPeople", Icons.Filled.EmojiPeople),
    IconOption("BabyChangingStation", Icons.Filled.BabyChangingStation),
    IconOption("Elderly", Icons.Filled.Elderly),

    IconOption("MedicalInformation", Icons.Filled.MedicalInformation),
    IconOption("LocalHospital", Icons.Filled.LocalHospital),
    IconOption("HealthAndSafety", Icons.Filled.HealthAndSafety),
    IconOption("FitnessCenter", Icons.Filled.FitnessCenter),
    IconOption("SelfImprovement", Icons.Filled.SelfImprovement),
    IconOption("Psychology", Icons.Filled.Psychology),
    IconOption("Mood", Icons.Filled.Mood),

    IconOption("Flight", Icons.Filled.Flight),
    IconOption("DirectionsCar", Icons.Filled.DirectionsCar),
    IconOption("DirectionsBus", Icons.Filled.DirectionsBus),
    IconOption("Train", Icons.Filled.Train),
    IconOption("DirectionsWalk", Icons.Filled.DirectionsWalk),
    IconOption("DirectionsRun", Icons.Filled.DirectionsRun),
    IconOption("DirectionsBike", Icons.Filled.DirectionsBike),

    IconOption("TravelExplore", Icons.Filled.TravelExplore),
    IconOption("BeachAccess", Icons.Filled.BeachAccess),
    IconOption("Hotel", Icons.Filled.Hotel),

    IconOption("LocalActivity", Icons.Filled.LocalActivity),
    IconOption("SportsSoccer", Icons.Filled.SportsSoccer),
    IconOption("SportsEsports", Icons.Filled.SportsEsports),
    IconOption("Nightlife", Icons.Filled.Nightlife),

    IconOption("Pets", Icons.Filled.Pets),

    IconOption("Home", Icons.Filled.Home),

    IconOption("WbSunny", Icons.Filled.WbSunny),
    IconOption("DarkMode", Icons.Filled.DarkMode),
    IconOption("NightsStay", Icons.Filled.NightsStay),

    IconOption("Grass", Icons.Filled.Grass),
    IconOption("LocalFlorist", Icons.Filled.LocalFlorist),

    IconOption("Favorite", Icons.Filled.Favorite),
    IconOption("Star", Icons.Filled.Star),

    IconOption("Work", Icons.Filled.Work),
    IconOption("WorkHistory", Icons.Filled.WorkHistory),

    IconOption("School", Icons.Filled.School),

    IconOption("TaskAlt", Icons.Filled.TaskAlt),
    IconOption("Note", Icons.Filled.Note),
    IconOption("ListAlt", Icons.Filled.ListAlt),
    IconOption("CheckCircle", Icons.Filled.CheckCircle),
    IconOption("Flag", Icons.Filled.Flag),

    IconOption("Celebration", Icons.Filled.Celebration),
    IconOption("Cake", Icons.Filled.Cake),
    IconOption("EmojiEvents", Icons.Filled.EmojiEvents),

    IconOption("Restaurant", Icons.Filled.Restaurant),
    IconOption("LocalCafe", Icons.Filled.LocalCafe),
    IconOption("LocalBar", Icons.Filled.LocalBar),

    IconOption("EditCalendar", Icons.Filled.EditCalendar),
    IconOption("Event", Icons.Filled.Event),
    IconOption("EventNote", Icons.Filled.EventNote),
    IconOption("EventAvailable", Icons.Filled.EventAvailable),
    IconOption("EventBusy", Icons.Filled.EventBusy),
    IconOption("Today", Icons.Filled.Today),
    IconOption("DateRange", Icons.Filled.DateRange),

    IconOption("Schedule", Icons.Filled.Schedule),
    IconOption("Alarm", Icons.Filled.Alarm),
)
