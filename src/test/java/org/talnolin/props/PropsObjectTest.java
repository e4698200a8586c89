package org.talnolin.props;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class PropsObjectTest {

	@Test
	void printsTheMessageOfItsPropertiesFile(CapturedOutput output) {
		PropsObject.printStatic();
		new PropsObject().printProps();
		assertTrue(output.getOut().contains(">>> static get(prop.message) : Hello from PropsObject.properties"), output.getOut());
		assertTrue(output.getOut().contains(">>> instance get(prop.message) : Hello from PropsObject.properties"), output.getOut());
	}
}
