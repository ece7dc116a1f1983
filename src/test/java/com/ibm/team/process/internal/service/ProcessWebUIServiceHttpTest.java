/*
 * Drives the web UI process service through real HTTP requests, made as the ADMIN user, to the
 * server the class rule starts: project areas, members, permissions, team areas, timelines and
 * iterations, process definitions, access groups and configuration data. The http helper returns
 * status and body, and the tests pull item ids and state ids out of JSON bodies with regular
 * expressions to feed later form posts. An update must carry the current stateId; an outdated one
 * is answered with 409. Fixture areas are stored as admin through ProcessServiceTest's helpers,
 * with the specification.xml test resource as their process.
 */
package com.ibm.team.process.internal.service;

import static com.ibm.team.process.internal.service.ProcessServiceTest.asAdmin;
import static com.ibm.team.process.internal.service.ProcessServiceTest.storeProjectArea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.net.HttpURLConnection;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The web UI process service over HTTP, from the server's start.
 */
public class ProcessWebUIServiceHttpTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/** Status, then the body. */
	static String[] http(String method, String path, String form) throws Exception {
		// Builds the service URL from the fixture's HTTP port and the path, and sends the CSRF
		// header, a JSON Accept header and basic credentials for ADMIN.
		HttpURLConnection c = ServerFixture.open("http://localhost:" + ServerFixture.httpPort()
				+ "/jts/service/com.ibm.team.process.internal.service.web.IProcessWebUIService/" + path, "X-Jazz-CSRF-Prevent", "1", "Accept", "application/json",
				"Authorization", ServerFixture.basic("ADMIN", "ADMIN"));
		// A null form sends no body and no content type; any other form, the empty string
		// included, is sent as url-encoded form data.
		if (form != null) {
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
		ServerFixture.Answer answer = ServerFixture.send(c, method, form);
		return new String[] { String.valueOf(answer.status), answer.body };
	}

	/**
	 * URL-encodes a value, mostly JSON, for a query string or form body.
	 */
	private static String enc(String text) throws Exception {
		return java.net.URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * The ADMIN contributor's UUID as a string, used in member and invitee JSON.
	 */
	private static final String ADMIN = com.ibm.team.repository.common.model.Contributor.ADMIN_UUID.getUuidValue();

	private static String[] area(String name) throws Exception {
		// The array carries the item id and state id out of the lambda, which cannot assign local
		// variables; the state id is the one after this save, so any later change to the area
		// makes it outdated.
		final String[] pa = new String[2];
		asAdmin(() -> {
			IProjectArea alpha = (IProjectArea) storeProjectArea(name).getWorkingCopy();
			alpha.getProcessData().put("com.ibm.team.internal.process.40.compiled.xml",
					ProcessServiceTest.store(com.ibm.team.process.internal.service.web.ProcessSpecificationEditingTest.resource("specification.xml")));
			alpha = (IProjectArea) ProcessServiceTest.items().saveItem(alpha);
			pa[0] = alpha.getItemId().getUuidValue();
			pa[1] = alpha.getStateId().getUuidValue();
		});
		return pa;
	}

	/**
	 * Compares the status; the body serves as the failure message.
	 */
	private static void assertStatus(String status, String[] r) {
		assertEquals(r[1], status, r[0]);
	}

	@Test
	public void projectAreasAreListedReadArchivedAndRefusedWithoutALicenceOrParameters() throws Exception {
		String[] pa = area("WebAlpha");
		// Creating a new project area over HTTP fails for lack of a licence; only the body's
		// mention of the licence is checked, not the status.
		String[] created = http("POST", "projectArea", "itemId=new&name=Demo&description=D");
		assertTrue(created[1], created[1].contains("License"));
		String[] all = http("GET", "allProjectAreas?userId=ADMIN", null);
		assertTrue(all[1], all[1].contains("WebAlpha"));
		String[] one = http("GET", "projectAreaByUUID?uuid=" + pa[0], null);
		// Read back, the area reports all three licence flags false and lists its administrators.
		assertTrue(one[1], one[1].contains("\"licenseInformation\":\"readShared:false;writePrivate:false;writeShared:false\"") && one[1].contains("\"admins\""));
		assertTrue(http("GET", "projectAreasPaged?pageSize=2", null)[1].contains("\"count\":"));
		// Archive and unarchive both take itemType 1 with the project area's uuid, and the
		// archived flag shows in between.
		assertStatus("200", http("POST", "archiveProcessItem", "itemType=1&uuid=" + pa[0]));
		assertTrue(http("GET", "projectAreaByUUID?uuid=" + pa[0], null)[1].contains("\"archived\":true"));
		assertStatus("200", http("POST", "unarchiveProcessArea", "itemType=1&uuid=" + pa[0]));
		// No itemId gives 400; the stateId from area predates the archive and unarchive, so it
		// gives 409; a malformed uuid gives 400 and an unknown one 404.
		assertStatus("400", http("POST", "projectArea", "name=Demo"));
		assertStatus("409", http("POST", "projectArea", "itemId=" + pa[0] + "&stateId=" + pa[1] + "&description=E"));
		assertStatus("400", http("GET", "projectAreaByUUID?uuid=x", null));
		assertStatus("404", http("GET", "projectAreaByUUID?uuid=" + com.ibm.team.repository.common.UUID.generate().getUuidValue(), null));
	}

	@Test
	public void membersTeamAreasAndTheirHierarchy() throws Exception {
		String[] pa = area("WebBeta");
		String[] one = http("GET", "projectAreaByUUID?uuid=" + pa[0], null);
		// The lazy .*? takes the first stateId in the body, and (?s) lets the dot cross line
		// breaks: for a body {"stateId":"s1","x":{"stateId":"s2"}} it yields s1.
		String state = one[1].replaceAll("(?s).*?\"stateId\":\"([^\"]*)\".*", "$1");
		// One post adds ADMIN as member with role1 and grants the default role op2 with action
		// path any in the project configuration.
		String[] saved = http("POST", "projectArea", "itemId=" + pa[0] + "&stateId=" + state + "&jsonMembers="
				+ enc("{\"add\":[\"" + ADMIN + "\"],\"roles\":{\"" + ADMIN + "\":[\"role1\"]}}") + "&jsonProjectConfigurationPermissions="
				+ enc("{\"granted\":{\"rolesToOperations\":{\"default\":{\"op2\":[{\"actionPaths\":[\"any\"]}]}}}}"));
		assertTrue(saved[1], saved[1].contains(pa[0]));
		String[] members = http("GET", "membersPaged?processAreaItemId=" + pa[0] + "&pageSize=2", null);
		assertTrue(members[1], members[1].contains("\"count\":1") && members[1].contains("\"userId\":\"ADMIN\"") && members[1].contains("\"id\":\"role1\"")
				&& members[1].contains("resultToken"));
		// role1 gets op with action modify from the stored specification, default gets the op2
		// grant posted above, and context 0 is refused.
		String[] permissions = http("GET", "permissions?processAreaItemId=" + pa[0] + "&processAreaContext=1&context=1&roleId=role1", null);
		assertTrue(permissions[1], permissions[1].contains("op~#_~#modify"));
		permissions = http("GET", "permissions?processAreaItemId=" + pa[0] + "&processAreaContext=1&context=1&roleId=default", null);
		assertTrue(permissions[1], permissions[1].contains("op2~#_~#any"));
		assertStatus("400", http("GET", "permissions?processAreaItemId=" + pa[0] + "&processAreaContext=1&context=0&roleId=default", null));
		// every role with a permission, in role order; the scopes each role has permissions in
		String[] allRoles = http("GET", "permissionsForAllRoles?processAreaItemId=" + pa[0] + "&processAreaContext=1&context=1", null);
		assertTrue(allRoles[1], allRoles[1].matches("(?s).*\"role1\".*op~#_~#modify.*\"role2\".*\"default\".*op2~#_~#any.*"));
		// The configured scopes include context 3 with context id line_1.
		String[] scopes = http("GET", "configuredPermissionsScopes?processAreaItemId=" + pa[0] + "&processAreaContext=1", null);
		assertTrue(scopes[1], scopes[1].contains("{\"context\":3,\"contextId\":\"line_1\"}"));
		assertStatus("200", http("GET", "operationBehavior?processAreaItemId=" + pa[0] + "&processAreaContext=1&context=1&roleId=default", null));
		// A page number without a page size is refused.
		assertStatus("400", http("GET", "membersPaged?processAreaItemId=" + pa[0] + "&pageNum=1", null));
		String[] team = http("POST", "teamArea", "itemId=new&name=T1&jsonParentProcessArea=" + enc("{\"type\":\"projectArea\",\"itemId\":\"" + pa[0] + "\"}"));
		// The greedy .* takes the last value field in the answer, which holds the new team area's
		// id.
		String ta = team[1].replaceAll("(?s).*\"value\":\"([^\"]*)\".*", "$1");
		assertTrue(http("GET", "teamAreaByUUID?uuid=" + ta, null)[1].contains("\"name\":\"T1\""));
		// Before any members are added, the limited view still carries the process hierarchy.
		assertTrue(http("GET", "teamAreaByUUIDWithLimitedMembers?processAreaItemId=" + ta + "&maxMembers=3", null)[1].contains("\"processHierarchy\""));
		// three members, all shown when at most three are asked for
		final String[] users = new String[2];
		// Two extra contributors are saved as admin so the team can have three members; their
		// UUIDs leave the lambda through users.
		asAdmin(() -> {
			for (int i = 0; i < 2; i++) {
				IContributor user = (IContributor) IContributor.ITEM_TYPE.createItem();
				user.setUserId("webUser" + i);
				user.setName("webUser" + i);
				users[i] = ServerFixture.service(IContributorService.class).saveContributor(user).getItemId().getUuidValue();
			}
		});
		String teamState = http("GET", "teamAreaByUUID?uuid=" + ta, null)[1].replaceAll("(?s).*?\"stateId\":\"([^\"]*)\".*", "$1");
		// Saving the team area also needs its current stateId, read just before.
		String[] teamSaved = http("POST", "teamArea", "itemId=" + ta + "&stateId=" + teamState + "&jsonMembers="
				+ enc("{\"add\":[\"" + ADMIN + "\",\"" + users[0] + "\",\"" + users[1] + "\"]}"));
		assertStatus("200", teamSaved);
		// With maxMembers=3 all three members are listed, webUser1 also by its UUID.
		String[] limited = http("GET", "teamAreaByUUIDWithLimitedMembers?processAreaItemId=" + ta + "&maxMembers=3", null);
		assertTrue(limited[1], limited[1].contains("\"userId\":\"webUser0\"") && limited[1].contains("\"userId\":\"webUser1\"")
				&& limited[1].contains("\"userId\":\"ADMIN\"") && limited[1].contains(users[1]));
		// The project hierarchy shows T1 as the project area's only child.
		assertTrue(http("GET", "projectHierarchy?uuid=" + pa[0], null)[1].contains("\"children\":[{\"itemId\":\"" + ta + "\",\"name\":\"T1\"}]"));
		String[] hierarchies = http("GET", "processAreaHierarchies", null);
		assertTrue(hierarchies[1], hierarchies[1].contains(pa[0]) && hierarchies[1].contains(ta));
		String[] forAdmin = http("GET", "processAreasForUser?userId=ADMIN", null);
		assertTrue(forAdmin[1], forAdmin[1].contains(pa[0]) && forAdmin[1].contains(ta));
		// An unknown user id gives 404.
		assertStatus("404", http("GET", "processAreasForUser?userId=nobody", null));
		// %25 is an encoded %, so the search term is %ADM%, which matches ADMIN.
		assertTrue(http("GET", "contributors?searchTerm=%25ADM%25&pageSize=10", null)[1].contains("\"userId\":\"ADMIN\""));
	}

	@Test
	public void definitionPagesMailAndRemoteProviders() throws Exception {
		String[] pa = area("WebGamma");
		// Page 0 of size 5 is answered; page 3 is refused with 400.
		assertStatus("200", http("GET", "processDefinitions?pageSize=5&pageNum=0", null));
		assertStatus("400", http("GET", "processDefinitions?pageSize=5&pageNum=3", null));
		asAdmin(() -> {
			// The definition is stored straight through the item service; its unique process id is
			// built with the process service cast to IServiceContext, a cast that succeeds only if
			// the service implements it.
			IProcessDefinition definition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
			definition.setProcessId("web.def");
			definition.setName("WebDef");
			definition.setUniqueProcessId(com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil.constructUniqueProcessId("web.def", null,
					(com.ibm.team.process.internal.service.rest.IServiceContext) ServerFixture.service(com.ibm.team.process.internal.common.service.IProcessService.class)));
			ProcessServiceTest.items().saveItem(definition);
		});
		String[] byId = http("GET", "processDefinitionById?definitionId=web.def", null);
		assertTrue(byId[1], byId[1].contains("\"name\":\"WebDef\""));
		// The lazy regexes take the first itemId and stateId in the answer as the definition's.
		String definition = byId[1].replaceAll("(?s).*?\"itemId\":\"([^\"]*)\".*", "$1");
		String definitionState = byId[1].replaceAll("(?s).*?\"stateId\":\"([^\"]*)\".*", "$1");
		// saving and deploying definitions are licensed operations; no key is made here
		String[] renamed = http("POST", "processDefinition", "itemId=" + definition + "&stateId=" + definitionState + "&name=WebDef2");
		assertTrue(renamed[1], renamed[1].contains("License"));
		// The current state with no changed field gives 400 with a message that nothing is to be
		// saved.
		String[] unchanged = http("POST", "processDefinition", "itemId=" + definition + "&stateId=" + definitionState);
		assertTrue(unchanged[1], unchanged[0].equals("400") && unchanged[1].contains("has no updates to save"));
		String state = http("GET", "projectAreaByUUID?uuid=" + pa[0], null)[1].replaceAll("(?s).*?\"stateId\":\"([^\"]*)\".*", "$1");
		// Marking the area a process provider, with the owning application key storeProjectArea
		// set, puts it in the list of all providers.
		assertStatus("200", http("POST", "projectArea", "itemId=" + pa[0] + "&stateId=" + state + "&isProcessProvider=true&owningApplicationKey=JTS-Sentinel-Id"));
		String[] providers = http("GET", "allProcessProviders", null);
		assertTrue(providers[1], providers[1].contains("WebGamma"));
		// Deletion answers with the deleted definition, whose id then no longer appears in the
		// full list.
		String[] deleted = http("POST", "deleteProcessDefinition", "uuid=" + definition);
		assertTrue(deleted[1], deleted[1].contains("\"name\":\"WebDef\""));
		assertTrue(!http("GET", "allProcessDefinitions", null)[1].contains(definition));
		// The empty form still sends the url-encoded content type; deploying is refused for lack
		// of a licence.
		String[] deployed = http("POST", "deployPredefinedProcessDefinitions", "");
		assertTrue(deployed[1], deployed[1].contains("License"));
		// The mailer status is a JSON string inside the JSON answer, hence the escaped quotes;
		// both invitation posts, with and without invitees, are refused.
		assertTrue(http("GET", "mailerServiceStatus", null)[1].contains("{\\\"statusCode\\\":1}"));
		assertStatus("400", http("POST", "generateTeamInvitations", "jsonInvitees=" + enc("[\"" + ADMIN + "\"]") + "&projectAreaUuid=" + pa[0]));
		assertStatus("400", http("POST", "generateTeamInvitations", "projectAreaUuid=" + pa[0]));
		// The remote update status for this area reads -1, and the provider containers include the
		// local one.
		assertTrue(http("GET", "remoteEnterpriseProcessUpdateStatus?uuid=" + pa[0], null)[1].contains("\"updateStatus\":-1"));
		assertTrue(http("GET", "processProviderContainers", null)[1].contains("\"local\":true"));
	}

	@Test
	public void accessGroupsAreCreatedListedArchivedAndRestored() throws Exception {
		// Creates G1 with ADMIN as member, sent with type 2 and action 1; the answer lists the
		// member by name with type 2.
		String[] created = http("POST", "accessGroup", "itemId=new&name=G1&members=" + enc("{\"itemId\":\"" + ADMIN + "\",\"type\":2,\"action\":1}"));
		assertTrue(created[1], created[1].contains("\"name\":\"G1\"") && created[1].contains("\"name\":\"ADMIN\",\"type\":2"));
		// The first itemId in the answer is taken as the group's own.
		String group = created[1].replaceAll("(?s).*?\"itemId\":\"([^\"]*)\".*", "$1");
		assertTrue(http("GET", "accessGroupsPaged?pageSize=5", null)[1].contains(group));
		// An archived group is marked so and left out when hideArchived is true; restoring answers
		// 200, and a new group without a name is refused.
		assertStatus("200", http("POST", "archiveAccessGroup", "itemId=" + group));
		assertTrue(http("GET", "accessGroupByUUID?itemId=" + group, null)[1].contains("\"archived\":true"));
		assertTrue(!http("GET", "accessGroupsPaged?pageSize=5&hideArchived=true", null)[1].contains(group));
		assertStatus("200", http("POST", "restoreAccessGroup", "itemId=" + group));
		assertStatus("400", http("POST", "accessGroup", "itemId=new"));
	}

	@Test
	public void rolesConfigurationDataExtensionsAndInheritedPermissions() throws Exception {
		String[] pa = area("WebEpsilon");
		// The new team area's id is the last value field of the answer.
		String team = http("POST", "teamArea", "itemId=new&name=T3&jsonParentProcessArea=" + enc("{\"type\":\"projectArea\",\"itemId\":\"" + pa[0] + "\"}"))[1]
				.replaceAll("(?s).*\"value\":\"([^\"]*)\".*", "$1");
		// the team area inherits the project's team configuration: role2 may run op with any action
		String[] inherited = http("GET", "inheritedPermissions?processAreaItemId=" + team + "&processAreaContext=2&roleId=role2&operationId=op"
				+ "&activeScopeContexts=2&activeScopeContextIds=&activeScopePermissionDefined=false", null);
		// The query carries the same inherited-permission parameters as
		// ConfigurationReaderServerTest: role2, operation op, one active scope of context 2 with
		// an empty id, not defined; the answer names WebEpsilon as the source.
		assertTrue(inherited[1], inherited[1].contains("\"processAreaName\":\"WebEpsilon\"") && inherited[1].contains("op~#_~#any"));
		// configurationDataIds repeats once per id; the regex needs y's entry, with an element
		// starting <y, before z's, so the answer keeps the requested order.
		String[] data = http("GET", "configurationData?projectAreaUUID=" + pa[0] + "&configurationDataIds=y&configurationDataIds=z", null);
		assertTrue(data[1], data[1].matches("(?s).*configurationDataId.{0,6}y.*<y.*configurationDataId.{0,6}z.*"));
		// Context 3 is accepted and context 0 refused.
		assertStatus("200", http("GET", "permissionExtensions?processAreaItemId=" + pa[0] + "&context=3", null));
		assertStatus("400", http("GET", "permissionExtensions?processAreaItemId=" + pa[0] + "&context=0", null));
		String state = http("GET", "projectAreaByUUID?uuid=" + pa[0], null)[1].replaceAll("(?s).*?\"stateId\":\"([^\"]*)\".*", "$1");
		// One post defines role3 with cardinality 1, gives it to ADMIN as member and grants ADMIN
		// read access; the member list then shows the role's label.
		assertStatus("200", http("POST", "projectArea", "itemId=" + pa[0] + "&stateId=" + state + "&jsonRoles="
				+ enc("{\"definedRoles\":[{\"id\":\"role3\",\"label\":\"Role 3\",\"description\":\"R\",\"cardinality\":1}]}") + "&jsonMembers="
				+ enc("{\"add\":[\"" + ADMIN + "\"],\"roles\":{\"" + ADMIN + "\":[\"role3\"]}}") + "&membersToGiveReadAccess=" + ADMIN));
		String[] members = http("GET", "membersPaged?processAreaItemId=" + pa[0] + "&pageSize=2", null);
		assertTrue(members[1], members[1].contains("\"label\":\"Role 3\""));
		// In this search * is the wildcard: *DM* finds only ADMIN, and x* finds no one.
		String[] readers = http("GET", "membersWithReadAccess?projectAreaItemId=" + pa[0] + "&pageSize=5&searchTerm=*DM*", null);
		assertTrue(readers[1], readers[1].contains("\"count\":1") && readers[1].contains("\"userId\":\"ADMIN\""));
		String[] none = http("GET", "membersWithReadAccess?projectAreaItemId=" + pa[0] + "&pageSize=5&searchTerm=x*", null);
		assertTrue(none[1], !none[1].contains("ADMIN"));
	}

	@Test
	public void configurationDataDeclarationsListTheContributedCategoriesAndData() throws Exception {
		// Before any contribution both lists are empty; the declarations arrive as an escaped JSON
		// string inside the body.
		String[] none = http("GET", "configurationDataDeclarations", null);
		assertStatus("200", none);
		assertTrue(none[1], none[1].contains("{\\\"categories\\\":[],\\\"configurationDataElements\\\":[]}"));
		// Plugin XML for the configurationPoints extension point, declaring one category and one
		// static configuration data element in it.
		String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"com.ibm.team.process.service.configurationPoints\">"
				+ "<category id=\"cat\" name=\"Category\"/><staticConfigurationData id=\"data1\" categoryId=\"cat\" name=\"Data 1\">"
				+ "<description>Described</description></staticConfigurationData></extension></plugin>";
		// addContribution accepts a contribution only with the registry's master token, which is
		// read here from Launcher's private static field masterToken.
		java.lang.reflect.Field token = com.ibm.team.server.embedded.Launcher.class.getDeclaredField("masterToken");
		token.setAccessible(true);
		// Added without persistence under contributor config.test; the next request lists the
		// category, with a null description, and the data element with its description.
		org.eclipse.core.runtime.Platform.getExtensionRegistry().addContribution(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")),
				new org.eclipse.core.runtime.spi.RegistryContributor("config.test", "config.test", null, null), false, "test", null, token.get(null));
		String[] declared = http("GET", "configurationDataDeclarations", null);
		assertStatus("200", declared);
		// Escaped quotes are turned into single quotes so the expected JSON can be written
		// plainly.
		assertTrue(declared[1], declared[1].replace("\\\"", "'").contains("'categories':[{'id':'cat','name':'Category','description':null}]")
				&& declared[1].replace("\\\"", "'").contains("{'id':'data1','categoryId':'cat','name':'Data 1','description':'Described'}"));
	}

	@Test
	public void aNewTimelineIsTheProjectTimelineListedFirst() throws Exception {
		String[] pa = area("WebDelta");
		String[] one = http("GET", "projectAreaByUUID?uuid=" + pa[0], null);
		String state = one[1].replaceAll("(?s).*?\"stateId\":\"([^\"]*)\".*", "$1");
		// Ids such as new1 mark items created by this post; projectTimeline true makes main the
		// project timeline.
		String[] saved = http("POST", "projectArea", "itemId=" + pa[0] + "&stateId=" + state + "&jsonTimelines="
				+ enc("{\"itemId\":\"new1\",\"id\":\"main\",\"name\":\"Main\",\"archived\":false,\"projectTimeline\":true,\"iterations\":[]}"));
		assertTrue(saved[1], saved[1].contains(pa[0]));
		// The line is listed with an empty description; the first itemId and stateId in the answer
		// are the line's.
		String[] lines = http("GET", "projectDevelopmentLines?uuid=" + pa[0] + "&processAreaContext=1", null);
		assertTrue(lines[1], lines[1].contains("\"id\":\"main\",\"description\":\"\",\"projectTimeline\":true"));
		String line = lines[1].replaceAll("(?s).*?\"itemId\":\"([^\"]*)\".*", "$1");
		String lineState = lines[1].replaceAll("(?s).*?\"stateId\":\"([^\"]*)\".*", "$1");
		// The new line has no iterations yet.
		assertTrue(http("GET", "iterations?uuid=" + line, null)[1].contains("\"values\":[]"));
		assertStatus("200", http("GET", "iterationTypes?processAreaItemId=" + pa[0] + "&processAreaContext=1", null));
		// the same timeline posted again is not saved again
		state = http("GET", "projectAreaByUUID?uuid=" + pa[0], null)[1].replaceAll("(?s).*?\"stateId\":\"([^\"]*)\".*", "$1");
		saved = http("POST", "projectArea", "itemId=" + pa[0] + "&stateId=" + state + "&description=E&jsonTimelines="
				+ enc("{\"itemId\":\"" + line + "\",\"stateId\":\"" + lineState + "\",\"id\":\"main\",\"name\":\"Main\",\"archived\":false,\"projectTimeline\":true,\"iterations\":[]}"));
		assertStatus("200", saved);
		lines = http("GET", "projectDevelopmentLines?uuid=" + pa[0] + "&processAreaContext=1", null);
		// The line keeps the stateId it had, so it was not written again, while the description
		// change still saved the area.
		assertTrue(lines[1], lines[1].contains("\"stateId\":\"" + lineState + "\""));
		// a new line with a new current iteration of a new type; a team area on that line shows its iterations
		state = http("GET", "projectAreaByUUID?uuid=" + pa[0], null)[1].replaceAll("(?s).*?\"stateId\":\"([^\"]*)\".*", "$1");
		// Temporary ids link the objects within one post: iteration new3 has type newT and
		// timeline new2 as both its timeline and its parent, and new2 lists new3 and names it
		// current.
		saved = http("POST", "projectArea", "itemId=" + pa[0] + "&stateId=" + state
				+ "&jsonIterationTypes=" + enc("{\"itemId\":\"newT\",\"id\":\"sprint\",\"name\":\"Sprint\",\"summary\":\"S\",\"archived\":false}")
				+ "&jsonTimelines=" + enc("{\"itemId\":\"new2\",\"id\":\"side\",\"name\":\"Side\",\"archived\":false,\"projectTimeline\":false,\"iterations\":[\"new3\"],\"currentIterationItemId\":\"new3\"}")
				+ "&jsonIterations=" + enc("{\"itemId\":\"new3\",\"id\":\"it1\",\"name\":\"It1\",\"startDate\":\"2026-01-05T00:00:00.000Z\",\"endDate\":\"\",\"hasDeliverable\":false,"
						+ "\"archived\":false,\"iterationTypeItemId\":\"newT\",\"timelineItemId\":\"new2\",\"parentItemId\":\"new2\",\"iterations\":[],\"contextId\":\"x\"}"));
		assertStatus("200", saved);
		lines = http("GET", "projectDevelopmentLines?uuid=" + pa[0] + "&processAreaContext=1", null);
		// This greedy regex takes the itemId directly followed by a stateId and the id side, the
		// side line's own, and relies on that field order.
		String side = lines[1].replaceAll("(?s).*\"itemId\":\"([^\"]*)\",\"stateId\":\"[^\"]*\",\"id\":\"side\".*", "$1");
		String[] iterations = http("GET", "iterations?uuid=" + side, null);
		assertTrue(iterations[1], iterations[1].contains("\"id\":\"it1\"") && iterations[1].contains("\"current\":true"));
		String[] types = http("GET", "iterationTypes?processAreaItemId=" + pa[0] + "&processAreaContext=1", null);
		assertTrue(types[1], types[1].contains("\"id\":\"sprint\""));
		// A team area created on the side line shows that line's iteration it1.
		String team = http("POST", "teamArea", "itemId=new&name=T2&developmentLineUuid=" + side + "&jsonParentProcessArea="
				+ enc("{\"type\":\"projectArea\",\"itemId\":\"" + pa[0] + "\"}"))[1].replaceAll("(?s).*\"value\":\"([^\"]*)\".*", "$1");
		String[] teamIterations = http("GET", "teamAreaIterations?uuid=" + team, null);
		assertTrue(teamIterations[1], teamIterations[1].contains("\"id\":\"it1\""));
	}
}
