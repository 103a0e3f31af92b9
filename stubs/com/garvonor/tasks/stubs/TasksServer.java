/*
 * Stand-in for the Google Tasks API v1 server, written for this project: an in-memory HTTP server
 * on 127.0.0.1 that answers the task list and task calls the app makes through the Tasks client.
 */
package com.garvonor.tasks.stubs;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class TasksServer {
	private static final String JSON_TYPE = "application/json; charset=UTF-8";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String STATUS_NEEDS_ACTION = "needsAction";
	private static final String STATUS_COMPLETED = "completed";

	private final GsonFactory mJson = GsonFactory.getDefaultInstance();
	private final Object mServerLock = new Object();

	// Guarded by this.
	private final List<TaskList> mLists = new ArrayList<TaskList>();
	private final Map<String, List<Task>> mTasks = new HashMap<String, List<Task>>();
	private int mNextId = 1;

	private volatile String mToken;
	private volatile boolean mFailing;
	private volatile HttpServer mServer;

	/** A new server accepts "Bearer " + token and has one list, "My Tasks". */
	public TasksServer(String token) {
		mToken = token;
		addList("My Tasks");
	}

	/** Listens on 127.0.0.1 on a free port. */
	public void start() throws IOException {
		synchronized (mServerLock) {
			if (mServer != null) {
				throw new IllegalStateException("already started");
			}
			InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					handleExchange(exchange);
				}
			});
			server.start();
			mServer = server;
		}
	}

	public void stop() {
		synchronized (mServerLock) {
			if (mServer != null) {
				mServer.stop(0);
				mServer = null;
			}
		}
	}

	/** "http://127.0.0.1:PORT/", to be given to Tasks.Builder.setRootUrl. */
	public String rootUrl() {
		HttpServer server = mServer;
		if (server == null) {
			throw new IllegalStateException("not started");
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** From now on only "Bearer " + token is accepted (null accepts nothing). */
	public void setToken(String token) {
		mToken = token;
	}

	/** While failing, every call is answered with 503. */
	public void setFailing(boolean failing) {
		mFailing = failing;
	}

	/** Copies of the lists, in order. */
	public synchronized List<TaskList> lists() {
		List<TaskList> copy = new ArrayList<TaskList>();
		for (TaskList list : mLists) {
			copy.add(list.clone());
		}
		return copy;
	}

	/** Copies of the tasks of a list, in order; an unknown list throws IllegalArgumentException. */
	public synchronized List<Task> tasks(String listId) {
		List<Task> copy = new ArrayList<Task>();
		for (Task task : knownTasks(listId)) {
			copy.add(task.clone());
		}
		return copy;
	}

	/** Appends a new list; returns a copy of it. */
	public synchronized TaskList addList(String title) {
		TaskList list = new TaskList();
		list.setKind("tasks#taskList");
		list.setId("list" + (mNextId++));
		list.setTitle(title == null ? "" : title);
		list.setUpdated(now());
		mLists.add(list);
		mTasks.put(list.getId(), new ArrayList<Task>());
		return list.clone();
	}

	/**
	 * Appends a new task (needsAction) at the end of a list; returns a copy of it. An unknown list
	 * throws IllegalArgumentException.
	 */
	public synchronized Task addTask(String listId, String title) {
		List<Task> tasks = knownTasks(listId);
		Task task = newTask();
		task.setTitle(title == null ? "" : title);
		task.setStatus(STATUS_NEEDS_ACTION);
		tasks.add(task);
		return task.clone();
	}

	private List<Task> knownTasks(String listId) {
		List<Task> tasks = mTasks.get(listId);
		if (tasks == null) {
			throw new IllegalArgumentException("unknown list: " + listId);
		}
		return tasks;
	}

	private Task newTask() {
		Task task = new Task();
		task.setKind("tasks#task");
		task.setId("task" + (mNextId++));
		task.setUpdated(now());
		return task;
	}

	private static DateTime now() {
		return new DateTime(System.currentTimeMillis(), 0);
	}

	private static int indexOf(List<Task> tasks, String taskId) {
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).getId().equals(taskId)) {
				return i;
			}
		}
		return -1;
	}

	// ---- HTTP ----

	/** A reply: status code and JSON body (null for none). */
	private static class Reply {
		final int code;
		final String body;

		Reply(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	private void handleExchange(HttpExchange exchange) throws IOException {
		try {
			Reply reply;
			try {
				byte[] body = readBody(exchange);
				if (mFailing) {
					reply = error(503, "Backend Error", "backendError");
				} else if (!authorized(exchange)) {
					reply = error(401, "Invalid Credentials", "authError");
				} else {
					reply = route(exchange, body);
				}
			} catch (RuntimeException e) {
				reply = error(500, "Internal Error", "internalError");
			}
			byte[] bytes = reply.body == null ? null : reply.body.getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", JSON_TYPE);
			if (bytes == null) {
				exchange.sendResponseHeaders(reply.code, -1);
			} else {
				exchange.sendResponseHeaders(reply.code, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.flush();
			}
		} finally {
			exchange.close();
		}
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private boolean authorized(HttpExchange exchange) {
		String token = mToken;
		List<String> values = exchange.getRequestHeaders().get("Authorization");
		return token != null && values != null && values.size() == 1
				&& values.get(0).equals("Bearer " + token);
	}

	private Reply route(HttpExchange exchange, byte[] body) throws IOException {
		String method = exchange.getRequestMethod();
		List<String> path = decodePath(exchange.getRequestURI().getRawPath());
		if (path == null || path.size() < 5 || !path.get(0).equals("tasks") || !path.get(1).equals("v1")) {
			return notFound();
		}
		List<String> rest = path.subList(2, path.size());
		int n = rest.size();

		if (n == 3 && rest.get(0).equals("users") && rest.get(1).equals("@me") && rest.get(2).equals("lists")) {
			if (method.equals("GET")) {
				return listLists();
			}
			if (method.equals("POST")) {
				TaskList list = parse(body, TaskList.class);
				return list == null ? parseError() : insertList(list);
			}
			return notFound();
		}

		if (!rest.get(0).equals("lists")) {
			return notFound();
		}
		String listId = rest.get(1);
		if (n == 3 && rest.get(2).equals("clear") && method.equals("POST")) {
			return clear(listId);
		}
		if (!rest.get(2).equals("tasks")) {
			return notFound();
		}
		if (n == 3) {
			if (method.equals("GET")) {
				String query = exchange.getRequestURI().getRawQuery();
				return listTasks(listId, queryParameter(query, "maxResults"), queryParameter(query, "pageToken"));
			}
			if (method.equals("POST")) {
				Task task = parse(body, Task.class);
				return task == null ? parseError() : insertTask(listId, task);
			}
			return notFound();
		}
		String taskId = rest.get(3);
		if (n == 4) {
			if (method.equals("GET")) {
				return getTask(listId, taskId);
			}
			if (method.equals("PUT")) {
				Task task = parse(body, Task.class);
				return task == null ? parseError() : updateTask(listId, taskId, task);
			}
			if (method.equals("DELETE")) {
				return deleteTask(listId, taskId);
			}
			return notFound();
		}
		if (n == 5 && rest.get(4).equals("move") && method.equals("POST")) {
			String previous = queryParameter(exchange.getRequestURI().getRawQuery(), "previous");
			return moveTask(listId, taskId, previous);
		}
		return notFound();
	}

	/** Decoded path segments without the leading slash, or null when a segment is malformed. */
	private static List<String> decodePath(String rawPath) {
		List<String> segments = new ArrayList<String>();
		String[] parts = rawPath.split("/", -1);
		for (int i = 1; i < parts.length; i++) {
			try {
				// In a path "+" is a plus sign, not a space.
				segments.add(URLDecoder.decode(parts[i].replace("+", "%2B"), "UTF-8"));
			} catch (IllegalArgumentException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return segments;
	}

	private static String queryParameter(String rawQuery, String name) throws UnsupportedEncodingException {
		if (rawQuery == null) {
			return null;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				if (URLDecoder.decode(key, "UTF-8").equals(name)) {
					return URLDecoder.decode(value, "UTF-8");
				}
			} catch (IllegalArgumentException e) {
				// A malformed parameter is ignored.
			}
		}
		return null;
	}

	private <T> T parse(byte[] body, Class<T> type) {
		try {
			return mJson.fromInputStream(new ByteArrayInputStream(body), UTF_8, type);
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			// Gson and the JSON parser report malformed input with unchecked exceptions.
			return null;
		}
	}

	private Reply ok(Object data) throws IOException {
		return new Reply(200, mJson.toString(data));
	}

	private Reply error(int code, String message, String reason) throws IOException {
		GenericJson item = new GenericJson();
		item.set("domain", "global");
		item.set("reason", reason);
		item.set("message", message);
		GenericJson error = new GenericJson();
		error.set("code", code);
		error.set("message", message);
		error.set("errors", Collections.singletonList(item));
		GenericJson root = new GenericJson();
		root.set("error", error);
		return new Reply(code, mJson.toString(root));
	}

	private Reply notFound() throws IOException {
		return error(404, "Not Found", "notFound");
	}

	private Reply parseError() throws IOException {
		return error(400, "Parse Error", "parseError");
	}

	// ---- Calls ----

	private synchronized Reply listLists() throws IOException {
		TaskLists lists = new TaskLists();
		lists.setKind("tasks#taskLists");
		// Every list comes in one reply, with no paging, while the real service returns task lists
		// a page at a time.
		lists.setItems(new ArrayList<TaskList>(mLists));
		return ok(lists);
	}

	private synchronized Reply insertList(TaskList body) throws IOException {
		return ok(addList(body.getTitle()));
	}

	/**
	 * Like the real service, tasks come a page at a time: maxResults of them (20 when not given,
	 * at most 100) from pageToken on, with nextPageToken while more follow.
	 */
	private synchronized Reply listTasks(String listId, String maxResults, String pageToken) throws IOException {
		// Only maxResults and pageToken are read here, so filters such as showCompleted and
		// showHidden are ignored; the page token is a plain start index, while the real one is
		// opaque.
		List<Task> tasks = mTasks.get(listId);
		if (tasks == null) {
			return notFound();
		}
		int size = 20;
		int start = 0;
		try {
			if (maxResults != null) {
				size = Math.min(Integer.parseInt(maxResults), 100);
			}
			if (pageToken != null) {
				start = Integer.parseInt(pageToken);
			}
		} catch (NumberFormatException e) {
			return error(400, "Invalid Value", "invalid");
		}
		if (size < 1 || start < 0) {
			return error(400, "Invalid Value", "invalid");
		}
		int end = Math.min(start + size, tasks.size());
		Tasks result = new Tasks();
		result.setKind("tasks#tasks");
		// Like the real service, items is left out when the page has no tasks.
		if (start < end) {
			result.setItems(new ArrayList<Task>(tasks.subList(start, end)));
		}
		if (end < tasks.size()) {
			result.setNextPageToken(String.valueOf(end));
		}
		return ok(result);
	}

	private synchronized Reply insertTask(String listId, Task body) throws IOException {
		List<Task> tasks = mTasks.get(listId);
		if (tasks == null) {
			return notFound();
		}
		Task task = newTask();
		if (!copyFields(body, task)) {
			return error(400, "Invalid Value", "invalid");
		}
		// A new task always goes to the top, with parent and previous ignored, while the real
		// service places it by them.
		tasks.add(0, task);
		return ok(task);
	}

	private synchronized Reply getTask(String listId, String taskId) throws IOException {
		List<Task> tasks = mTasks.get(listId);
		int index = tasks == null ? -1 : indexOf(tasks, taskId);
		if (index < 0) {
			return notFound();
		}
		return ok(tasks.get(index));
	}

	private synchronized Reply updateTask(String listId, String taskId, Task body) throws IOException {
		List<Task> tasks = mTasks.get(listId);
		int index = tasks == null ? -1 : indexOf(tasks, taskId);
		if (index < 0) {
			return notFound();
		}
		Task task = tasks.get(index);
		if (!copyFields(body, task)) {
			return error(400, "Invalid Value", "invalid");
		}
		task.setUpdated(now());
		return ok(task);
	}

	/**
	 * Copies title, notes, due, status and completed from body to task. A missing status means
	 * needsAction; completed is set to now when the task is completed without a time, and cleared
	 * when it is not completed. Returns false for an unknown status, leaving task unchanged.
	 */
	private static boolean copyFields(Task body, Task task) {
		String status = body.getStatus() == null ? STATUS_NEEDS_ACTION : body.getStatus();
		if (!status.equals(STATUS_NEEDS_ACTION) && !status.equals(STATUS_COMPLETED)) {
			return false;
		}
		// Position and parent are never set here, while the real service gives each task a
		// position; order comes only from the list.
		task.setTitle(body.getTitle() == null ? "" : body.getTitle());
		task.setNotes(body.getNotes());
		task.setDue(body.getDue());
		task.setStatus(status);
		if (status.equals(STATUS_COMPLETED)) {
			task.setCompleted(body.getCompleted() != null ? body.getCompleted() : now());
		} else {
			task.setCompleted(null);
		}
		return true;
	}

	private synchronized Reply deleteTask(String listId, String taskId) throws IOException {
		List<Task> tasks = mTasks.get(listId);
		int index = tasks == null ? -1 : indexOf(tasks, taskId);
		if (index < 0) {
			return notFound();
		}
		// The task is removed outright, while the real service keeps it marked deleted and returns
		// it when showDeleted is asked for.
		tasks.remove(index);
		return new Reply(204, null);
	}

	private synchronized Reply moveTask(String listId, String taskId, String previous) throws IOException {
		List<Task> tasks = mTasks.get(listId);
		int index = tasks == null ? -1 : indexOf(tasks, taskId);
		if (index < 0) {
			return notFound();
		}
		Task task = tasks.get(index);
		if (previous == null || previous.length() == 0) {
			tasks.remove(index);
			tasks.add(0, task);
		} else if (!previous.equals(taskId)) {
			if (indexOf(tasks, previous) < 0) {
				return notFound();
			}
			tasks.remove(index);
			// The parent parameter is ignored, so every move is among top-level tasks.
			tasks.add(indexOf(tasks, previous) + 1, task);
		}
		return ok(task);
	}

	private synchronized Reply clear(String listId) throws IOException {
		List<Task> tasks = mTasks.get(listId);
		if (tasks == null) {
			return notFound();
		}
		// Completed tasks are removed outright, while the real service marks them hidden so that
		// default listings leave them out.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			if (STATUS_COMPLETED.equals(tasks.get(i).getStatus())) {
				tasks.remove(i);
			}
		}
		return new Reply(204, null);
	}
}
