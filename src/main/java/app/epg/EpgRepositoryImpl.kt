/*
 * Serves several unrelated roles from one object, each chosen by the constructor used. The roles
 * are a Room data access object over the epg and chaines_tv tables, a view-model lookup on a
 * ViewModelStore, a toolbar up-indicator delegate, a reflective method caller for SSL sockets, and
 * a redeem listener for the subscription manager. Each constructor stores its inputs in primary,
 * secondary and tertiary, and the methods cast those fields back to the types their own role
 * stored, so a method called on an instance built for another role fails at that cast. Read
 * queries acquire a statement, bind arguments by position, map cursor rows to entities, then close
 * the cursor and release the statement in finally. The two writes run a shared precompiled
 * statement inside a transaction.
 */
package app.epg

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Choreographer
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.WorkTag
import androidx.work.impl.model.WorkTagDao
import errors.RedeemError
import billing.RedeemListener
import com.bumptech.glide.load.ImageHeaderParser
import com.albevo.wave_iptv.AppDatabase as AppDatabase_Impl
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGDao
import com.albevo.wave_iptv.EPGEntity
import androidx.appcompat.app.ActionBarDrawerToggle.Delegate as ToggleDelegate
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras as Extras
import androidx.lifecycle.viewmodel.CreationExtras.Empty as EmptyExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras as MutableExtras
import androidx.lifecycle.LiveData
import persistence.QueryStatement
import database.DbUtil as Queries
import cursors.CursorColumns as Guards
import app.ui.DaoQueryCallable
import shared.EpgStatement
import shared.InsertAdapter
import app.network.DeviceIdentity
import androidx.room.util.appendPlaceholders
import billing.RedeemState
import app.billing.BillingManager as SubscriptionManager
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLSocket

/**
 * Multi-purpose holder whose behaviour is selected by [kind]; [primary], [secondary] and
 * [tertiary] hold the values that the selected kind works with.
 */
class EpgRepositoryImpl : EPGDao, ToggleDelegate, RedeemListener {

    /**
     * Role code set by the constructors: 3 for the view-model lookup, 8 for the database role and
     * 9 for the toolbar role; the generic constructors take it from the caller.
     */
    @JvmField
    var kind: Int = 0

    /**
     * First role value: the ViewModelStore, the database, the Toolbar, the expected return type
     * for findMethod, or the DeviceIdentity passed on by onRedeemed, depending on the role.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second role value: the view-model factory, the statement used by deleteForChannel, the
     * toolbar's saved navigation icon, the method name for findMethod, or the string passed to
     * handleRedeem.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Third role value: the default creation extras, the statement used by purgePrograms, the
     * toolbar's saved content description, the parameter types for findMethod, or the
     * SubscriptionManager used by the redeem callbacks.
     */
    @JvmField
    var tertiary: Any? = null

    /**
     * Sets only the role code; primary, secondary and tertiary stay null until a caller assigns
     * them through the public fields.
     */
    constructor(kind: Int, marker: Boolean) {
        this.kind = kind
    }

    /**
     * Delegates through the three-argument overload below, so the view model is created with empty
     * creation extras.
     */
    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory) : this(store, factory, 0)

    /**
     * Generic form: stores each argument in the field of the same name, for roles that have no
     * dedicated constructor.
     */
    constructor(primary: Any?, secondary: Any?, tertiary: Any?, kind: Int) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
    }

    /**
     * Stores the same fields as the four-argument form, but the first argument goes to tertiary
     * and the second to primary, so the call site must follow this order.
     */
    constructor(tertiary: Any?, primary: Any?, secondary: Any?, kind: Int, marker: Boolean) {
        this.kind = kind
        this.tertiary = tertiary
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * View-model role: getViewModel and obtainKeyedViewModel read the store, factory and extras
     * back from these three fields.
     */
    constructor(
        store: ViewModelStore,
        factory: ViewModelProvider.Factory,
        defaultCreationExtras: Extras
    ) {
        kind = 3
        primary = store
        secondary = factory
        tertiary = defaultCreationExtras
    }

    /**
     * Database role: the statement kept in secondary serves deleteForChannel and the one in
     * tertiary serves purgePrograms; every query method reads the database back from primary.
     */
    constructor(database: AppDatabase_Impl) {
        kind = 8
        primary = database
        InsertAdapter(database, 1)
        secondary = EpgStatement(database, 9)
        tertiary = EpgStatement(database, 10)
        EpgStatement(database, 11)
    }

    /**
     * Uses empty creation extras, the same as when the owner offers no default factory.
     */
    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory, mask: Int) :
        this(store, factory, EmptyExtras)

    /**
     * Uses the owner's own default factory and extras when it has them; otherwise it falls back to
     * the shared NewInstanceFactory and empty extras, so the view model must then have a
     * no-argument constructor.
     */
    constructor(owner: ViewModelStoreOwner) : this(
        owner.viewModelStore,
        if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelProviderFactory
        } else {
            ViewModelProvider.NewInstanceFactory.instance
        },
        if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else EmptyExtras
    )

    /**
     * The caller's factory always wins, but the owner's default extras are still passed when the
     * owner provides them.
     */
    constructor(owner: ViewModelStoreOwner, factory: ViewModelProvider.Factory) : this(
        owner.viewModelStore,
        factory,
        if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else EmptyExtras
    )

    /**
     * Toolbar role: captures the icon and description the toolbar has now, so getThemeUpIndicator
     * and setActionBarDescription(0) can give them back after later changes.
     */
    constructor(toolbar: Toolbar) {
        kind = 9
        primary = toolbar
        secondary = toolbar.navigationIcon
        tertiary = toolbar.navigationContentDescription
    }

    companion object {

        /** Looks the method up on the nearest public class in the hierarchy; only public methods count. */
        @JvmStatic
        fun findPublicMethod(type: Class<*>?, name: String, parameterTypes: Array<Class<*>>): Method? {
            // Reached when the walk has gone past the top of the class hierarchy without finding a
            // public class.
            if (type == null) {
                return null
            }
            val method: Method
            try {
                // A Method obtained through a non-public class can throw IllegalAccessException
                // when invoked, so the lookup moves up to the superclass until it reaches a public
                // one.
                if ((type.modifiers and Modifier.PUBLIC) == 0) {
                    return findPublicMethod(type.superclass, name, parameterTypes)
                }
                // getMethod sees only public members, inherited ones included; a missing name or a
                // parameter list that does not match exactly ends in NoSuchMethodException and a
                // null result.
                method = type.getMethod(name, *parameterTypes)
            } catch (e: NoSuchMethodException) {
                return null
            }
            // Checks the method's own modifiers as well, so the result is always a public method
            // found on a public class.
            if ((method.modifiers and Modifier.PUBLIC) == 0) {
                return null
            }
            return method
        }

        @JvmStatic
        fun requireLegacyApi() {
            // Guard for callers that may only run before API level 29; on 29 or later it throws
            // instead of returning.
            if (Build.VERSION.SDK_INT >= 29) {
                throw UnsupportedClassVersionError("This function can only be used for API Level < 29.")
            }
        }

    }

    private fun doNothing() {}

    private fun skip() {}

    /**
     * Returns the program airing at time on one channel: start <= time < stop. With A at
     * 08:00–09:00 and B at 09:00–10:00, time 09:00 skips A because its stop is not after time, and
     * returns B. If entries overlap, the one that started latest wins.
     */
    override fun findProgramAt(playlistId: Long, channel: String, time: String): EPGEntity? {
        val sql =
            "SELECT * FROM epg WHERE playlistId = ? AND channel = ? AND start <= ? AND stop > ? ORDER BY start DESC LIMIT 1"
        // The argument count passed here must match the number of ? placeholders in the SQL; all
        // four are bound below.
        val statement = QueryStatement.acquire(4, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, channel)
        statement.bindString(3, time)
        // The same instant fills both comparisons. Both are bound as strings, so SQLite compares
        // start and stop with time as text, not as numbers.
        statement.bindString(4, time)

        val db = primary as AppDatabase_Impl
        // Room throws here if the call runs inside a suspending transaction, because this blocking
        // query would otherwise run outside that transaction's connection.
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            // Column positions are looked up once by name before reading, so the mapping below
            // does not depend on the column order that SELECT * returns.
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            var result: EPGEntity? = null
            // LIMIT 1 means at most one row; an empty cursor leaves result null, and the caller
            // gets null rather than an exception.
            if (cursor.moveToFirst()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                // playlistId is the only nullable column read here; the isNull check keeps a SQL
                // NULL from turning into 0.
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                // The flag is stored as an integer, so any nonzero value reads as true.
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result = item
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Counts the programs of one playlist that start in [from, until) on channels of one group. It
     * matches epg.channel to chaines_tv.tvgId, and a program counts once for each channel row that
     * matches it.
     */
    override fun countProgramsInGroup(from: String, until: String, playlistId: Long, groupId: Long): LiveData<Int?> {
        val sql =
            "SELECT COUNT(*) FROM epg INNER JOIN chaines_tv ON epg.channel = chaines_tv.tvgId WHERE epg.playlistId = ? AND chaines_tv.groupId = ? AND epg.start >= ? AND epg.start < ?"
        val statement = QueryStatement.acquire(4, sql)

        statement.bindLong(1, playlistId)
        statement.bindLong(2, groupId)
        statement.bindString(3, from)
        statement.bindString(4, until)

        // The tables named here are the ones whose changes make Room re-run the count for active
        // observers; a table left out would leave the value stale.
        val tables = arrayOf("epg", "chaines_tv")
        val callable = DaoQueryCallable(this, statement, 0)
        // The statement is handed to the callable, built from this instance, which computes each
        // value; it is not released in this method.
        @Suppress("UNCHECKED_CAST")
        return (primary as AppDatabase_Impl).invalidationTracker.createLiveData(tables, callable) as LiveData<Int?>
    }

    /**
     * Gives back the icon the toolbar had when this instance was built, not the one it has now.
     */
    override fun getThemeUpIndicator(): Drawable? = secondary as Drawable?

    override fun setActionBarDescription(descriptionRes: Int) {
        // Zero means no resource, so the description captured at construction is put back instead.
        val toolbar = primary as Toolbar
        if (descriptionRes == 0) {
            toolbar.setNavigationContentDescription(tertiary as CharSequence?)
        } else {
            toolbar.setNavigationContentDescription(descriptionRes)
        }
    }

    /**
     * Matches descriptions against pattern exactly as given; the caller adds any % or _ wildcards.
     * SQLite's LIKE ignores case for ASCII letters by default.
     */
    override fun searchByDescription(limit: Int, pattern: String, playlistId: Long): ArrayList<EPGEntity> {
        val sql =
            "SELECT e.* FROM epg e WHERE e.playlistId = ? AND e.`desc` LIKE ? GROUP BY e.title, e.channel ORDER BY e.start DESC LIMIT ? OFFSET ?"
        val statement = QueryStatement.acquire(4, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, pattern)
        statement.bindLong(3, limit.toLong())
        // The offset is always zero, so the result is the first page of at most limit rows, newest
        // start first.
        statement.bindLong(4, 0)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            // Sizing the list from the row count avoids regrowth while rows are added.
            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Searches titles in one playlist, keeping only channels of that user and playlist whose
     * groupId is NULL or in groupIds. Bind order: userId, playlistId for the join, playlistId for
     * the WHERE, pattern, the group ids, then limit and offset.
     */
    override fun searchTitleInGroups(
        userId: Long,
        playlistId: Long,
        groupIds: List<Long?>?,
        pattern: String,
        limit: Int
    ): ArrayList<EPGEntity> {
        val builder = StringBuilder(
            "SELECT e.* FROM epg e INNER JOIN chaines_tv c ON c.userId = ? AND c.playlistId = ? AND c.tvgId = e.channel WHERE e.playlistId = ? AND e.title LIKE ? AND (c.groupId IS NULL OR c.groupId IN ("
        )
        // A null list still gets one placeholder, so the SQL always has an IN list with at least
        // one slot.
        val groupCount = groupIds?.size ?: 1
        appendPlaceholders(builder, groupCount)
        val sql = builder.append(")) GROUP BY e.title, e.channel ORDER BY e.start DESC LIMIT ").append("?")
            .append(" OFFSET ").append("?").toString()
        // Six fixed arguments plus one per group: with groupIds [3, null, 7] there are 3
        // placeholders, arguments 5–7 hold the groups, 8 holds limit and 9 holds the offset.
        val argCount = groupCount + 6
        val statement = QueryStatement.acquire(argCount, sql)

        statement.bindLong(1, userId)
        statement.bindLong(2, playlistId)
        statement.bindLong(3, playlistId)
        statement.bindString(4, pattern)
        // A null list binds a single NULL. IN (NULL) matches no row, so only channels whose
        // groupId IS NULL remain.
        if (groupIds == null) {
            statement.bindNull(5)
        } else {
            var index = 5
            for (groupId in groupIds) {
                // A null element cannot match through IN, because NULL compares as unknown; it
                // only uses up its position.
                if (groupId == null) {
                    statement.bindNull(index)
                } else {
                    statement.bindLong(index, groupId)
                }
                index++
            }
        }
        // groupCount + 5 is the slot right after the last group id, whatever the list's size.
        statement.bindLong(groupCount + 5, limit.toLong())
        statement.bindLong(argCount, 0)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Ignores any caller text: it returns at most 10 programs of the playlist whose title or
     * description contains the letter a, in either case for ASCII, newest start first.
     */
    override fun findProgramsByPlaylist(playlistId: Long): ArrayList<EPGEntity> {
        val sql = "SELECT * FROM epg WHERE playlistId = ? AND (title LIKE ? OR `desc` LIKE ?) ORDER BY start DESC LIMIT ?"
        val statement = QueryStatement.acquire(4, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, "%a%")
        statement.bindString(3, "%a%")
        // The row limit is fixed at 10 and cannot be changed by the caller.
        statement.bindLong(4, 10)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Returns the channel's programs in ascending start order, capped at the first 500 by the
     * LIMIT written into the SQL.
     */
    override fun findProgramsByChannelKey(playlistId: Long, channel: String): ArrayList<EPGEntity> {
        val sql = "SELECT * FROM epg WHERE playlistId = ? AND channel = ? ORDER BY start LIMIT 500"
        val statement = QueryStatement.acquire(2, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, channel)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Shares the text filter of findProgramsByPlaylist (title or description containing a) but
     * sorts by ascending start and keeps one row per title and channel, at most 10 rows.
     */
    override fun findProgramsInRange(playlistId: Long, time: Long): ArrayList<EPGEntity> {
        val sql = "SELECT e.* FROM epg e WHERE e.playlistId = ? AND (e.title LIKE ? OR e.`desc` LIKE ?) AND (? >= 0 OR ? < 0) GROUP BY e.title, e.channel ORDER BY e.start ASC LIMIT ? OFFSET ?"
        val statement = QueryStatement.acquire(7, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, "%a%")
        statement.bindString(3, "%a%")
        // time fills both halves of (? >= 0 OR ? < 0). For any non-null value one half is true, so
        // time does not narrow the rows.
        statement.bindLong(4, time)
        statement.bindLong(5, time)
        statement.bindLong(6, 10)
        statement.bindLong(7, 0)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Returns the earliest program starting at or after time. A program that starts exactly at
     * time is returned here and also by findProgramAt for the same instant.
     */
    override fun findNextProgram(playlistId: Long, channel: String, time: String): EPGEntity? {
        val sql =
            "SELECT * FROM epg WHERE playlistId = ? AND channel = ? AND start >= ? ORDER BY start ASC LIMIT 1"
        val statement = QueryStatement.acquire(3, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, channel)
        statement.bindString(3, time)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            var result: EPGEntity? = null
            // Only the first row of the sorted result is read; no match gives null.
            if (cursor.moveToFirst()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result = item
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Loads the programs of several channels whose start falls in [from, until). Rows come sorted
     * by channel, then start, so the caller can cut the list into per-channel runs in one pass.
     */
    override fun findProgramsForChannels(
        playlistId: Long,
        channels: ArrayList<String>,
        from: String,
        until: String
    ): ArrayList<EPGEntity> {
        // SUBSTR keeps at most the first 1024 characters of each description (SQLite positions
        // start at 1), which bounds the memory used per row.
        val builder = StringBuilder(
            "SELECT id, playlistId, channel, title, SUBSTR(`desc`, 1, 1024) AS `desc`, `start`, `stop`, isEmpty, durationMinutes, startPosition FROM epg WHERE playlistId = ? AND channel IN ("
        )
        val size = channels.size
        appendPlaceholders(builder, size)
        // Only the start time is tested. A program that began before from and is still running is
        // left out, unlike findProgramsBetween, which tests for overlap.
        val sql = builder.append(") AND start >= ").append("?").append(" AND start < ").append("?").append(" ORDER BY channel, start").toString()
        // With 3 channels: argument 1 is playlistId, 2–4 are the channels, 5 is from and 6
        // (argCount) is until.
        val argCount = size + 3
        val statement = QueryStatement.acquire(argCount, sql)

        statement.bindLong(1, playlistId)
        var index = 2
        for (channel in channels) {
            statement.bindString(index, channel)
            index++
        }
        // size + 2 is the slot right after the last channel name.
        statement.bindString(size + 2, from)
        statement.bindString(argCount, until)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            // Columns are read by position, in the order of the SELECT list.
            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(0)
                item.playlistId = if (cursor.isNull(1)) null else cursor.getLong(1)
                item.channel = cursor.getString(2)
                item.title = cursor.getString(3)
                item.desc = cursor.getString(4)
                item.start = cursor.getString(5)
                item.stop = cursor.getString(6)
                item.isEmpty = cursor.getInt(7) != 0
                item.durationMinutes = cursor.getInt(8)
                item.startPosition = cursor.getInt(9)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Works like searchTitleInGroups but matches pattern against title or description, so pattern
     * takes two slots and every later position moves by one.
     */
    override fun searchTitleOrDescriptionInGroups(
        userId: Long,
        playlistId: Long,
        groupIds: List<Long?>?,
        pattern: String,
        limit: Int
    ): ArrayList<EPGEntity> {
        val builder = StringBuilder(
            "SELECT e.* FROM epg e INNER JOIN chaines_tv c ON c.userId = ? AND c.playlistId = ? AND c.tvgId = e.channel WHERE e.playlistId = ? AND (e.title LIKE ? OR e.`desc` LIKE ?) AND (c.groupId IS NULL OR c.groupId IN ("
        )
        val groupCount = groupIds?.size ?: 1
        appendPlaceholders(builder, groupCount)
        val sql = builder.append(")) GROUP BY e.title, e.channel ORDER BY e.start DESC LIMIT ").append("?")
            .append(" OFFSET ").append("?").toString()
        // Seven fixed arguments plus one per group: with 2 groups, 6–7 hold the groups, 8 holds
        // limit and 9 holds the offset.
        val argCount = groupCount + 7
        val statement = QueryStatement.acquire(argCount, sql)

        statement.bindLong(1, userId)
        statement.bindLong(2, playlistId)
        statement.bindLong(3, playlistId)
        statement.bindString(4, pattern)
        statement.bindString(5, pattern)
        if (groupIds == null) {
            // A null list binds one NULL, which leaves only channels with a NULL groupId.
            statement.bindNull(6)
        } else {
            var index = 6
            for (groupId in groupIds) {
                if (groupId == null) {
                    statement.bindNull(index)
                } else {
                    statement.bindLong(index, groupId)
                }
                index++
            }
        }
        // groupCount + 6 is the slot right after the last group id.
        statement.bindLong(groupCount + 6, limit.toLong())
        statement.bindLong(argCount, 0)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Uses the class's canonical name as the store key, so every call for the same class gets the
     * same instance while the store keeps it.
     */
    fun <T : ViewModel> getViewModel(modelClass: Class<T>): T {
        // Local and anonymous classes have no canonical name, and so no stable key.
        val canonicalName = modelClass.canonicalName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        return obtainKeyedViewModel(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName)
    }

    /**
     * Returns the model stored under key if it is an instance of modelClass; otherwise it creates
     * one through the factory and stores it under key.
     */
    fun <T : ViewModel> obtainKeyedViewModel(modelClass: Class<T>, key: String): T {
        val store = primary as ViewModelStore
        val viewModels = store
        val existing = viewModels.get(key)
        val factory = secondary as ViewModelProvider.Factory
        // isInstance is false for null and for a model of another class stored under the same key,
        // so in both cases a new model is created and replaces the old one.
        if (modelClass.isInstance(existing)) {
            // A factory that implements OnRequeryFactory is told each time an existing model is
            // handed out again.
            val requeryFactory = factory as? ViewModelProvider.OnRequeryFactory
            if (requeryFactory != null) {
                requeryFactory.onRequery(existing!!)
            }
            return existing as T
        }
        // Copies the default extras and adds the key, so the factory can read which key the model
        // is created for.
        val extras = MutableExtras(tertiary as Extras)
        extras.set(ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY, key)
        val created: T = try {
            factory.create(modelClass, extras)
        } catch (e: AbstractMethodError) {
            factory.create(modelClass)
        }
        // put clears the model stored before under the same key.
        viewModels.put(key, created)
        return created
    }

    /**
     * Looks up the method named by secondary with the parameter types in tertiary, then rejects it
     * unless primary accepts its declared return type.
     */
    fun findMethod(type: Class<*>): Method? {
        var method = findPublicMethod(type, secondary as String, tertiary as Array<Class<*>>)
        if (method != null) {
            // A null expected type accepts any return type, including void.
            val returnType = primary as Class<*>?
            if (returnType != null && !returnType.isAssignableFrom(method.returnType)) {
                method = null
            }
        }
        return method
    }

    /**
     * Success path of a redeem: clears the stored failure count before handing the result to
     * handleRedeem, so the next failure starts counting again from 1.
     */
    override fun onRedeemed(result: Map<String, Any>) {
        val manager = tertiary as SubscriptionManager
        manager.preferences.edit().putInt("fireRedeemFailureCount", 0)
            .putLong("fireRedeemLastAttempt", System.currentTimeMillis()).apply()
        // The device identity and string stored at construction are passed through unchanged, with
        // true as the last argument.
        SubscriptionManager.handleRedeem(manager, result, primary as DeviceIdentity, secondary as String, true)
        // Posts state code 3 with no error for observers of the redeem state.
        manager.redeemState.postValue(RedeemState(3, null))
    }

    /**
     * Calls the configured method on the socket and returns its result. An
     * InvocationTargetException from the method itself is not caught here, so it reaches the
     * caller.
     */
    fun invoke(socket: SSLSocket, vararg args: Any?): Any? {
        // A missing method is treated as impossible and raised as an AssertionError naming the
        // method and socket.
        val method = findMethod(socket.javaClass)
            ?: throw AssertionError("Method " + (secondary as String) + " not supported for object " + socket)
        try {
            return method.invoke(socket, *args)
        } catch (e: IllegalAccessException) {
            // The method was found as public, so an access failure is unexpected; it is wrapped in
            // an AssertionError with the original cause attached.
            val error = AssertionError("Unexpectedly could not call: " + method)
            error.initCause(e)
            throw error
        }
    }

    /**
     * Best-effort call: a missing method or an access failure does nothing, and any return value
     * is discarded.
     */
    fun invokeOptional(socket: SSLSocket, vararg args: Any?) {
        try {
            val method = findMethod(socket.javaClass)
            if (method != null) {
                try {
                    method.invoke(socket, *args)
                } catch (e: IllegalAccessException) {
                }
            }
        } catch (e: InvocationTargetException) {
            // An unchecked exception from the method is rethrown as it is; a checked one is
            // wrapped in an AssertionError, so callers never have to handle checked exceptions.
            val target = e.targetException
            if (target is RuntimeException) {
                throw target
            }
            val error = AssertionError("Unexpected exception")
            error.initCause(target)
            throw error
        }
    }

    /**
     * Same call as invoke, but an exception thrown inside the socket method arrives unwrapped if
     * it is unchecked, or as an AssertionError if it is checked.
     */
    fun invokeWithoutCheckedException(socket: SSLSocket, vararg args: Any?): Any? {
        try {
            return invoke(socket, *args)
        } catch (e: InvocationTargetException) {
            val target = e.targetException
            if (target is RuntimeException) {
                throw target
            }
            val error = AssertionError("Unexpected exception")
            error.initCause(target)
            throw error
        }
    }

    /**
     * Like searchTitleInGroups, but pattern is matched against the description only; the bind
     * layout is the same.
     */
    override fun searchDescriptionInGroups(
        userId: Long,
        playlistId: Long,
        groupIds: List<Long?>?,
        pattern: String,
        limit: Int
    ): ArrayList<EPGEntity> {
        val builder = StringBuilder(
            "SELECT e.* FROM epg e INNER JOIN chaines_tv c ON c.userId = ? AND c.playlistId = ? AND c.tvgId = e.channel WHERE e.playlistId = ? AND e.`desc` LIKE ? AND (c.groupId IS NULL OR c.groupId IN ("
        )
        val groupCount = groupIds?.size ?: 1
        appendPlaceholders(builder, groupCount)
        val sql = builder.append(")) GROUP BY e.title, e.channel ORDER BY e.start DESC LIMIT ").append("?")
            .append(" OFFSET ").append("?").toString()
        // With 4 groups, arguments 5–8 hold the groups, 9 holds limit and 10 holds the offset.
        val argCount = groupCount + 6
        val statement = QueryStatement.acquire(argCount, sql)

        statement.bindLong(1, userId)
        statement.bindLong(2, playlistId)
        statement.bindLong(3, playlistId)
        statement.bindString(4, pattern)
        if (groupIds == null) {
            // One NULL placeholder when the list is null, which keeps only channels with a NULL
            // groupId.
            statement.bindNull(5)
        } else {
            var index = 5
            for (groupId in groupIds) {
                if (groupId == null) {
                    statement.bindNull(index)
                } else {
                    statement.bindLong(index, groupId)
                }
                index++
            }
        }
        statement.bindLong(groupCount + 5, limit.toLong())
        statement.bindLong(argCount, 0)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Fixed answer: this delegate always reports the navigation as visible.
     */
    override fun isNavigationVisible(): Boolean = true

    /**
     * Runs the statement kept in tertiary for one playlist and returns the number of rows it
     * changed or deleted.
     */
    override fun purgePrograms(playlistId: Long): Int {
        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        // acquire hands out Room's shared compiled statement, so it must be released on every path
        // before another caller can use it.
        val statement: androidx.room.SharedSQLiteStatement = tertiary as EpgStatement
        val bound = statement.acquire()
        bound.bindLong(1, playlistId)
        // The second argument is always the constant 7; callers cannot change it.
        bound.bindLong(2, 7)
        val updated = try {
            // The update runs in a transaction that is marked successful only after it finishes,
            // so an exception rolls the change back when endTransaction runs.
            db.beginTransaction()
            try {
                val count = bound.executeUpdateDelete()
                db.setTransactionSuccessful()
                count
            } finally {
                db.endTransaction()
            }
        } finally {
            // The outer finally releases the statement even when the transaction throws.
            statement.release(bound)
        }
        return updated
    }

    /**
     * Returns the programs that overlap [from, until): stop after from and start before until. A
     * program running from 09:30 to 10:30 is included for from 10:00, because its stop is after
     * from.
     */
    override fun findProgramsBetween(playlistId: Long, channel: String, from: String, until: String): ArrayList<EPGEntity> {
        val sql =
            "SELECT * FROM epg WHERE playlistId = ? AND channel = ? AND stop > ? AND start < ? ORDER BY start ASC"
        val statement = QueryStatement.acquire(4, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, channel)
        statement.bindString(3, from)
        statement.bindString(4, until)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Lists channels showing a program with exactly this title, start and stop in the playlist,
     * ordered by name. Only the epg side is filtered by playlist, and a channel appears once for
     * each matching epg row.
     */
    override fun findChannelsAiring(playlistId: Long, title: String, start: String, stop: String): ArrayList<ChaineTVEntity> {
        val sql =
            "SELECT c.* FROM chaines_tv c INNER JOIN epg e ON c.tvgId = e.channel WHERE e.playlistId = ? AND e.title = ? AND e.start = ? AND e.stop = ? ORDER BY c.nom"
        val statement = QueryStatement.acquire(4, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, title)
        statement.bindString(3, start)
        statement.bindString(4, stop)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            // Every column of chaines_tv is resolved by name; a column missing from the table
            // fails here, before any row is read.
            val columnId              = Guards.columnIndexOrThrow("id", cursor)
            val columnUserId          = Guards.columnIndexOrThrow("userId", cursor)
            val columnPlaylistId      = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnGroupId         = Guards.columnIndexOrThrow("groupId", cursor)
            val columnNom             = Guards.columnIndexOrThrow("nom", cursor)
            val columnUrlStream       = Guards.columnIndexOrThrow("urlStream", cursor)
            val columnLogoUrl         = Guards.columnIndexOrThrow("logoUrl", cursor)
            val columnTvgId           = Guards.columnIndexOrThrow("tvgId", cursor)
            val columnDateAjout       = Guards.columnIndexOrThrow("dateAjout", cursor)
            val columnTvArchive       = Guards.columnIndexOrThrow("tv_archive", cursor)
            val columnArchiveDuration = Guards.columnIndexOrThrow("tvArchiveDuration", cursor)
            val columnCategoryId      = Guards.columnIndexOrThrow("category_id", cursor)
            val columnDisplayOrder    = Guards.columnIndexOrThrow("displayOrder", cursor)
            val columnOriginalOrder   = Guards.columnIndexOrThrow("originalOrder", cursor)
            val columnCustomName      = Guards.columnIndexOrThrow("customName", cursor)
            val columnIsHidden        = Guards.columnIndexOrThrow("isHidden", cursor)
            val columnIdGroupe        = Guards.columnIndexOrThrow("idGroupe", cursor)
            val columnGroupe          = Guards.columnIndexOrThrow("groupe", cursor)
            val columnIsFavorite      = Guards.columnIndexOrThrow("isFavorite", cursor)
            val columnGroupOrder      = Guards.columnIndexOrThrow("group_order", cursor)

            val result = ArrayList<ChaineTVEntity>(cursor.count)
            while (cursor.moveToNext()) {
                // Each column is copied into the entity field assigned beside it; the nullable
                // integer columns are checked with isNull so a SQL NULL stays null.
                val item = ChaineTVEntity()
                item.channelId = cursor.getInt(columnId)
                item.startTime = cursor.getLong(columnUserId)
                item.endTime = cursor.getLong(columnPlaylistId)
                item.playlistId = if (cursor.isNull(columnGroupId)) null else cursor.getLong(columnGroupId)
                item.name = cursor.getString(columnNom)
                item.programTitle = cursor.getString(columnUrlStream)
                item.streamUrl = cursor.getString(columnLogoUrl)
                item.tvgId = cursor.getString(columnTvgId)
                item.position = cursor.getInt(columnDateAjout)
                item.mediaType = cursor.getInt(columnTvArchive)
                item.number = if (cursor.isNull(columnArchiveDuration)) null else cursor.getInt(columnArchiveDuration)
                item.setLogo(cursor.getString(columnCategoryId))
                item.secondarySortKey = if (cursor.isNull(columnDisplayOrder)) null else cursor.getInt(columnDisplayOrder)
                item.sortKey = if (cursor.isNull(columnOriginalOrder)) null else cursor.getInt(columnOriginalOrder)
                item.setTitle(cursor.getString(columnCustomName))
                item.hidden = cursor.getInt(columnIsHidden) != 0
                item.groupId = cursor.getInt(columnIdGroupe)
                item.groupName = cursor.getString(columnGroupe)
                item.favorite = cursor.getInt(columnIsFavorite) != 0
                item.watchCount = cursor.getInt(columnGroupOrder)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Title counterpart of searchByDescription: same grouping, ordering, limit and zero offset;
     * pattern is used as given.
     */
    override fun searchByTitle(limit: Int, pattern: String, playlistId: Long): ArrayList<EPGEntity> {
        val sql =
            "SELECT e.* FROM epg e WHERE e.playlistId = ? AND e.title LIKE ? GROUP BY e.title, e.channel ORDER BY e.start DESC LIMIT ? OFFSET ?"
        val statement = QueryStatement.acquire(4, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, pattern)
        statement.bindLong(3, limit.toLong())
        statement.bindLong(4, 0)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Uses the toolbar's own context, so resources follow the toolbar's theme.
     */
    override fun getActionBarThemedContext(): Context = (primary as androidx.appcompat.widget.Toolbar).context

    /**
     * Matches pattern against title or description, so it is bound twice and limit moves to slot
     * 4.
     */
    override fun searchByTitleOrDescription(limit: Int, pattern: String, playlistId: Long): ArrayList<EPGEntity> {
        val sql =
            "SELECT e.* FROM epg e WHERE e.playlistId = ? AND (e.title LIKE ? OR e.`desc` LIKE ?) GROUP BY e.title, e.channel ORDER BY e.start DESC LIMIT ? OFFSET ?"
        val statement = QueryStatement.acquire(5, sql)

        statement.bindLong(1, playlistId)
        statement.bindString(2, pattern)
        statement.bindString(3, pattern)
        statement.bindLong(4, limit.toLong())
        statement.bindLong(5, 0)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Failure path of a redeem: records the attempt time and raises the failure count, then posts
     * state code 4 together with the error.
     */
    override fun onRedeemFailed(failure: RedeemError) {
        val manager = tertiary as SubscriptionManager
        val now = System.currentTimeMillis()
        val prefs = manager.preferences
        // The count stops at 6: a stored 6 gives min(6, 7) = 6, and a first failure gives 0 + 1 =
        // 1.
        val failures = Math.min(6, prefs.getInt("fireRedeemFailureCount", 0) + 1)
        prefs.edit().putInt("fireRedeemFailureCount", failures).putLong("fireRedeemLastAttempt", now).apply()
        Log.w("SubscriptionManager", "Redeem failed: $failure")
        manager.redeemState.postValue(RedeemState(4, failure))
    }

    /**
     * Deletes the programs of one channel in one playlist with the statement kept in secondary,
     * inside its own transaction.
     */
    override fun deleteForChannel(playlistId: Long, channel: String) {
        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val statement: androidx.room.SharedSQLiteStatement = secondary as EpgStatement
        val bound = statement.acquire()
        bound.bindLong(1, playlistId)
        bound.bindString(2, channel)
        try {
            db.beginTransaction()
            try {
                // The affected-row count is not returned; callers cannot tell whether anything was
                // deleted.
                bound.executeUpdateDelete()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } finally {
            statement.release(bound)
        }
    }

    /**
     * Sets the icon first, then the description; passing 0 restores the description captured at
     * construction.
     */
    override fun setActionBarUpIndicator(icon: Drawable, descriptionRes: Int) {
        (primary as Toolbar).setNavigationIcon(icon)
        setActionBarDescription(descriptionRes)
    }

    /**
     * Returns the number of programs in a playlist, or 0 if the cursor has no row.
     */
    override fun countPrograms(playlistId: Long): Int {
        val statement = QueryStatement.acquire(1, "SELECT COUNT(*) FROM epg WHERE playlistId = ?")
        statement.bindLong(1, playlistId)
        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)
        try {
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Returns the programs airing at time (start <= time < stop) across the listed channels, at
     * most 50 rows in total.
     */
    override fun findCurrentPrograms(playlistId: Long, channels: ArrayList<String>, time: String): ArrayList<EPGEntity> {
        val builder = StringBuilder("SELECT * FROM epg WHERE playlistId = ? AND channel IN (")
        val size = channels.size
        appendPlaceholders(builder, size)
        // There is no ORDER BY, so when more than 50 rows match, which ones are kept is up to
        // SQLite.
        val sql = builder.append(") AND start <= ").append("?").append(" AND stop > ").append("?").append(" LIMIT 50").toString()
        // Two channels give 5 arguments: playlistId, the two channel names, then time twice.
        val argCount = size + 3
        val statement = QueryStatement.acquire(argCount, sql)

        statement.bindLong(1, playlistId)
        var index = 2
        for (channel in channels) {
            statement.bindString(index, channel)
            index++
        }
        // The same time fills both bounds, at size + 2 and at argCount, the last slot.
        statement.bindString(size + 2, time)
        statement.bindString(argCount, time)

        val db = primary as AppDatabase_Impl
        db.assertNotSuspendingTransaction()
        val cursor = Queries.query(db, statement, false)

        try {
            val columnId         = Guards.columnIndexOrThrow("id", cursor)
            val columnPlaylistId = Guards.columnIndexOrThrow("playlistId", cursor)
            val columnChannel    = Guards.columnIndexOrThrow("channel", cursor)
            val columnTitle      = Guards.columnIndexOrThrow("title", cursor)
            val columnDesc       = Guards.columnIndexOrThrow("desc", cursor)
            val columnStart      = Guards.columnIndexOrThrow("start", cursor)
            val columnStop       = Guards.columnIndexOrThrow("stop", cursor)
            val columnIsEmpty    = Guards.columnIndexOrThrow("isEmpty", cursor)
            val columnDuration   = Guards.columnIndexOrThrow("durationMinutes", cursor)
            val columnStartPos   = Guards.columnIndexOrThrow("startPosition", cursor)

            val result = ArrayList<EPGEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val item = EPGEntity()
                item.id = cursor.getLong(columnId)
                item.playlistId = if (cursor.isNull(columnPlaylistId)) null else cursor.getLong(columnPlaylistId)
                item.channel = cursor.getString(columnChannel)
                item.title = cursor.getString(columnTitle)
                item.desc = cursor.getString(columnDesc)
                item.start = cursor.getString(columnStart)
                item.stop = cursor.getString(columnStop)
                item.isEmpty = cursor.getInt(columnIsEmpty) != 0
                item.durationMinutes = cursor.getInt(columnDuration)
                item.startPosition = cursor.getInt(columnStartPos)
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }
}
